/*
 * Keeps the key=value settings of controlPanel.ini, found in the document directory, in a static
 * map. The map is loaded lazily on the first get or set. The getters return the stored value, or
 * an empty string or the caller's default when it is missing. setInit changes the map and rewrites
 * the whole file, but only when the value actually changes.
 */
package desktopapplication1;

import Control.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;

/***
 * Class implements functions to read and write the settings in controlPanel.ini
 *
 */
public class GetSetInit {
    private static HashMap settingsMap = new HashMap();
    private static boolean initialized = false;
    private static Logger logger = Logger.getLogger(GetSetInit.class.getName());

    private static void init() {
        if(initialized)
            return;
        // The flag is set before reading, so a missing or unreadable file is not tried again; the
        // map then holds only the forced entry below.
        initialized = true;
        try{
            FileInputStream fstream = new FileInputStream(DesktopApplication1.getDocPath()+"controlPanel.ini");
            DataInputStream in = new DataInputStream(fstream);

            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String strLine;
                //Read File Line By Line
                while ((strLine = br.readLine()) != null) {
                    // The split limit of 2 keeps any further '=' inside the value, so "a=b=c"
                    // stores key "a" with value "b=c". Lines without '=' are skipped, and a
                    // repeated key keeps the later value.
                    String[] settingParts = strLine.split("=", 2);
                    if (settingParts.length == 2)
                        settingsMap.put(settingParts[0], settingParts[1]);
                }
            } finally {
                //Close the input stream
                in.close();
            }
        }catch (Exception e){//Catch exception if any
              logger.error("GetSetInit Error: " + e.getMessage());
        }
        // Set after loading, so this entry is always "true" whatever the file says, and setInit
        // writes it back to the file.
        settingsMap.put("EXPERT_OPTIONS_ENABLED", "true");
    }

    public static String getInit(String key) {
        if(!initialized)
            init();

        String temp;
        if((temp = (String)settingsMap.get(key)) == null) {
            return "";
        }
        return temp;
    }

    public static String getInit(String key, String def) {
        if(!initialized)
            init();

        String temp;
        if((temp = (String)settingsMap.get(key)) == null) {
            return def;
        }
        return temp;
    }
    
    public static void setInit(String key, String value) {
        if(!initialized)
            init();

        // A value equal to the stored one causes no write.
        if((settingsMap.get(key) == null) || ((String)settingsMap.get(key)).compareTo(value) != 0){
            settingsMap.put(key, value);
                    
            try{
                FileOutputStream fstream = new FileOutputStream(DesktopApplication1.getDocPath()+"controlPanel.ini");
                DataOutputStream out = new DataOutputStream(fstream);

                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
                // Every entry is written, not just the changed one, in HashMap order, so the line
                // order and any lines skipped while reading are not kept in the file.
                Iterator iter = settingsMap.keySet().iterator();
                //Write all settings line by line
                while (iter.hasNext()) {
                    String tempKey = (String)iter.next();
                    if(tempKey.compareTo(key) == 0) {
                        bw.write(tempKey + "=" + value);
                    }else{
                        bw.write(tempKey + "=" + (String)settingsMap.get(tempKey));
                    }
                    bw.write("\n");
                }
                bw.flush();
                //Close the output stream
                out.close();
            }catch (Exception e){//Catch exception if any
              // A write error is only printed, and the map keeps the new value anyway.
              System.err.println("Error: " + e.getMessage());
            }
        }
    }    
}
