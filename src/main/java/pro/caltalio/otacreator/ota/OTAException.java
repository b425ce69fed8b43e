package pro.caltalio.otacreator.ota;

/**
 * Checked exception for failures in file operations and external commands.
 */
public class OTAException extends Exception {
    public OTAException(Throwable throwable) {
        super(throwable);
    }

    public OTAException(String string, Throwable throwable) {
        super(string, throwable);
    }

    public OTAException(String string) {
        super(string);
    }

    public OTAException() {
    }
}
