/*
 * Checked exception used by the OTA and OS helpers to report failed file and process operations.
 */
package pro.caltalio.otacreator.ota;

public class OTAException extends Exception {
    public OTAException(Throwable cause) {
        super(cause);
    }

    public OTAException(String message, Throwable cause) {
        super(message, cause);
    }

    public OTAException(String message) {
        super(message);
    }

    public OTAException() {
    }
}
