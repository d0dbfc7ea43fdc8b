/*
 * Loads translation tables from classpath resources into one static map and answers lookups for
 * the language the ActionController reports. Keys combine a text and a language id as
 * "<text>_<language>", and a missing translation falls back to the text itself. Loading happens
 * once, on the first single-argument getTranslation call. The two-argument lookup and
 * translateDeviceName read the map without loading it first.
 */
package db;

import Control.ActionController;
import Control.Logger;

import desktopapplication1.DesktopApplication1;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class KDictionary {
    /**
     * Maps "<key>_<language>" to the translated text; a later line with the same key and language
     * overwrites an earlier one.
     */
    static HashMap dict = new HashMap <String,String>();
    static Logger logger = Logger.getLogger(ActionController.class.getName());
    static ActionController actionController = ActionController.getInstance();
    static boolean initialized = false;

    static LinkedList<String> languages;


    public static void initKDictionary(){

        try{

            if(initialized)
                return;
            // Set before loading, so a failure part way leaves the map partly filled and loading
            // is not retried.
            initialized = true;

            String temp;

            String language;
            InputStream in = desktopapplication1.DesktopApplication1.class.getResourceAsStream("/desktopapplication1/resources/languages");
            InputStreamReader inReader = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(inReader);

            while((language = reader.readLine()) != null){
                // Only the first semicolon field of each languages line is used, as the suffix of
                // the language_<id> resource to read.
                String []info = language.split(";");

                InputStream in2 = desktopapplication1.DesktopApplication1.class.getResourceAsStream("/desktopapplication1/resources/language_" + info[0]);
                InputStreamReader inReader2 = new InputStreamReader(in2);
                BufferedReader reader2 = new BufferedReader(inReader2);

                String []parts;
                int lineNr = 0;
                while((temp = reader2.readLine()) != null){
                    lineNr++;
                    parts = temp.split(";");

                    try{
                        // A line without a semicolon maps the text to itself, so that text counts
                        // as translated.
                        if(parts.length > 1)
                            addTranslation(parts[0].trim(), info[0].trim(), parts[1].trim());
                        else
                            addTranslation(parts[0].trim(), info[0].trim(), parts[0].trim());


                    }
                    catch(Exception ex){
                        // A bad line is logged with its line number and skipped; the rest of the
                        // file still loads.
                        logger.error(String.format("ERROR while parsing %s (line %d) translation line: %s",
                                info[0], lineNr, temp));
                    }
                }
                reader2.close();

            }
            reader.close();

            

        }catch(Exception ex){
            ex.printStackTrace();
        }
        
    }

    /**
     * Returns the raw lines of the languages resource, semicolon fields included, or an empty
     * array if the resource cannot be read.
     */
    public static Object[] getAllLanguages(){
        LinkedList languages = new LinkedList<>();

        try {
            InputStream in = desktopapplication1.DesktopApplication1.class.getResourceAsStream("/desktopapplication1/resources/languages");
            InputStreamReader inReader = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(inReader);
            String language;

            while ((language = reader.readLine()) != null) {
                languages.add(language);
            }
            reader.close();

        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return languages.toArray();

    }


    /**
     * Trims the key before appending the current language, unlike the two-argument form, which
     * uses key and language exactly as given.
     */
    private static String getKey(String key){
        key = key.trim();
        return key + "_" + actionController.getLanguage();
    }

    private static String getKey(String key, String language){
        return key + "_" + language;
    }

    public static void addTranslation(String key, String language, String translation){
        dict.put(getKey(key, language), translation);
    }

    public static String getTranslation(String key){

        initKDictionary();

        String trans = (String) dict.get(getKey(key));

        if(trans == null){

            ArrayList al = new ArrayList<String>(dict.keySet());
            al.sort(null);


            Iterator iter = al.iterator();
            while(iter.hasNext()){
                String s = (String)iter.next();
                if(s.compareTo(getKey(key)) == 0){
                }
            }

            // An empty key yields an empty string rather than a logged missing translation.
            if(key.isEmpty())
                return("");
            logger.trace(String.format("translation missing:  >%s<",key));
            return key;
        }

        return trans;
    }

    public static String getTranslation(String key, String language){
        String trans = (String) dict.get(getKey(key, language));

        if(trans == null){
            return key;
        }

        return trans;
    }

    public static String translateDeviceName(String name){
        String trans;
        // Each space-separated word that has a translation in the current language replaces every
        // occurrence of that word in the whole name, including occurrences inside longer words.
        String []sp = name.split(" ");

        for(String part : sp){

            trans = (String) dict.get(getKey(part));

            if(trans != null){
                name = name.replace(part, trans);

            }
        }

        return name;
    }



}
