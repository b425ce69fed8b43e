/*
 * Looks up a key's value in a properties file given by path, rereading the whole file on each call
 * and returning the first line matching key=value.
 */
package pro.caltalio.otacreator.utils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class BuildPropUtils {

    private final String prop;

    public BuildPropUtils(String buildprop) {
        this.prop = buildprop;
    }


    public String readProp(String section) {

        // matches() needs the whole line to fit, so the key must start the line; "ro.build=1.0"
        // with key "ro.build" yields "1.0".
        String sPattern = section + "=(.*)";
        // Here we create a pattern for the section of config we want to read.
        Pattern p = Pattern.compile(sPattern);
        try {
            for (String line : FileUtils.readLines(new File(prop))) {
                Matcher m = p.matcher(line);
                // The first matching line wins, so later duplicates are ignored.
                if (m.matches())
                    return m.group(1);
            }
            return "";

        } catch (IOException ex) {
            // A read failure returns the same empty string as a missing key.
            return "";
        }
    }


}
