/*
 * Command-line entry point: it reads the old ROM, new ROM and output folder options, builds a
 * work-folder name from the two ROM file names, and clears any unpacked trees left in that folder.
 * It then passes everything to OTAUtils.makeOTA, which builds the signed incremental package. main
 * fills the static fields before start() reads them, so start() only works after main has parsed
 * the arguments. The home folder is the jar's parent folder, and the output folder defaults to it.
 */
package pro.caltalio.otacreator;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import pro.caltalio.otacreator.ota.OTAException;
import pro.caltalio.otacreator.ota.OTAUtils;
import pro.caltalio.otacreator.utils.OS;

public class Main {
    /**
     * An empty string means the option was not given, and main checks for exactly that to decide
     * whether to show help.
     */
    private static String oldROM = "";
    private static String newROM = "";
    private static String HOME_DIR;
    private static String WORK_DIR_NAME = "";
    private static String OUT_DIR = "";
    private static String oldROMDir = "";
    private static String newROMDir = "";

    private static String getVersion() {
        return "2.0.2";
    }

    public static void main(String[] args) {
        System.out.println("[I] Copyright: 2014, Sample Author (sampleauthor@xda)");
        System.out.println("[I] WWW: <http://author.example>");
        System.out.println("[I] Email: <author@mail.example>");
        System.out.println("[I] All Rights Reserved");
        System.out.println("[I] ****************************************************");
        System.out.println("[I] Welcome to \"Android ROM Delta Update Creator\" v" + getVersion());
        System.out.println("[I] ****************************************************");
        final String jarPath = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        HOME_DIR = System.getProperty("user.dir");
        try {
            // The jar's parent folder overrides the working directory as home; the decode turns
            // URL escapes such as %20 back into plain characters and keeps a plus sign.
            HOME_DIR = URLDecoder.decode(new File(jarPath).getParentFile().getPath().replace("+", "%2B"), "UTF-8");
        } catch (final UnsupportedEncodingException ignored) {}
        // Options are scanned left to right, so a repeated option keeps its last value and unknown
        // arguments are ignored. A help flag anywhere stops the run at once, even after valid
        // options.
        for(int i = 0; i < args.length; i++){
            if(args[i].equals("-h")||args[i].equals("--help")){
                printHelp();
                return;
            }
            // Requiring more than three characters means a value must follow the "=". A bare "-o="
            // is skipped, so oldROM stays empty and help is printed below.
            if(args[i].length() > 3){
                if(args[i].startsWith("-o=")){
                    oldROM = args[i].substring(3);
                }
                if(args[i].startsWith("-n=")){
                    newROM = args[i].substring(3);
                }
                if(args[i].startsWith("-f=")){
                    OUT_DIR = args[i].substring(3);

                }
            }
        }
        if(args.length==0||oldROM.equals("")||newROM.equals("")){
            printHelp();
            return;
        }

        if(OUT_DIR.equals("")){
            OUT_DIR = HOME_DIR;
        }

        // Example: -o=/roms/a.zip and -n=/roms/b.zip give the work folder name
        // "a.zip_b.zip.otaproject", which is always placed under HOME_DIR rather than OUT_DIR.
        WORK_DIR_NAME = new File(oldROM).getName() + "_" + new File(newROM).getName() + ".otaproject";
        System.out.println("[I] Work dir: " + WORK_DIR_NAME);
        start();
    }

    private static void start(){
        try {
            new File(HOME_DIR + File.separatorChar + WORK_DIR_NAME).mkdirs();
            new File(OUT_DIR).mkdirs();
            oldROMDir = HOME_DIR + File.separatorChar + WORK_DIR_NAME + File.separatorChar + "oldROM";
            newROMDir = HOME_DIR + File.separatorChar + WORK_DIR_NAME + File.separatorChar + "newROM";
            // Unpacked trees from an earlier run with the same pair are removed so unpacking
            // starts from an empty folder. If removal fails, the message is printed and the build
            // still goes ahead.
            if(new File(oldROMDir).exists() || new File(newROMDir).exists()){
                try {
                    System.out.println("[I] Preparing directories. Please, wait...");
                    OS.rmdir(oldROMDir);
                    OS.rmdir(newROMDir);
                } catch (OTAException e) {
                    System.err.println(e.getMessage());
                }
            }
            OTAUtils.makeOTA(oldROM,
                    newROM,
                    HOME_DIR + File.separatorChar + WORK_DIR_NAME,
                    OUT_DIR);
            System.out.println("[I] Please check ota package contents before flashing!");
        } catch (IOException e) {
            System.err.println("[E] " + e.getMessage());
        }
    }

    private static void printHelp(){
        System.out.println("Usage: (option=value or option)");
        System.out.println("\t-h, --help\tprint this help screen");
        System.out.println("\t-o=\t\tprevious (old) version ROM file");
        System.out.println("\t-n=\t\tnew version ROM file");
        System.out.println("\t-f=\t\tOutput folder for signed incremental ROM file");
    }
}
