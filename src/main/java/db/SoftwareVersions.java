/*
 * Keeps a static database of firmware images keyed by device or bootloader id, and decides which
 * images a device should receive. SoftwareVersions() must run first: it builds the bootloader and
 * id-replacement tables, loads the encrypted software.bin, imports any .ssc files and writes the
 * database back when it changed. checkForUpdate and checkForBootloaderUpdate compare a device's
 * version string with the stored versions, while setServerUpdates and downloadSoftwareVersions
 * bring in newer entries from the server. iterSwMap and resetSwStreamIterator share one static
 * iterator over the key set.
 */
package db;

import Control.ActionController;
import Control.EncryptStream;
import Control.Logger;

import desktopapplication1.DesktopApplication1;
import desktopapplication1.GetSetInit;
import desktopapplication1.Properties;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeMap;

import types.Device;
import types.InfoPerDeviceClass;
import types.Software;
import types.UpdateInfo;
import types.UpdateInfoList;

public class SoftwareVersions {

    /**
     * Besides plain ids, keys of the form "<id> <UPDATE>" hold follow-up images, and keys of the
     * form "<type>_<from>TO<to>" hold bootloader step images.
     */
    static TreeMap <String, Software> swMap;
    static TreeMap bootLoaderVersion;

    /**
     * Maps a reported device id to the id whose software it should use; the replacement is applied
     * before any database lookup.
     */
    static TreeMap <String, String> deviceIdReplacement;

    /**
     * Key view of swMap used by iterSwMap; reassigned after each load.
     */
    static Set keySet;
    static Iterator keySetIter=null;
    static Logger logger = Logger.getLogger(ActionController.class.getName());
    static ActionController actionController = ActionController.getInstance();


    public static String getBootLoaderType(String devId){
        // Returns null for an id that is not in the bootloader table.
        return((String)bootLoaderVersion.get(devId));
    }

    public static LinkedList<Software> getLatestSoftwareVersion(String devId){

        LinkedList ret = new LinkedList<Software>();

        devId = devId.trim();

        // A blank id returns every stored image in key order; an unknown id returns null instead
        // of an empty list.
        if(devId.length() == 0){

            Iterator iter = swMap.keySet().iterator();
            Object ks;
            while(iter.hasNext()){
                ks = iter.next();
                ret.add(swMap.get(ks));

            }
            return(ret);
        }
        else{
            if(swMap.get(devId) != null){
                ret.add(swMap.get(devId));
                return(ret);
            }
        }

        return(null);
    }

    public static boolean setServerUpdates(String[] list,String firmwareVersionsInformation) {

        boolean found=false;

        try {
            // Each line needs at least four semicolon fields: the id, a numeric version, and two
            // more fields that are passed to Software together with the id and version.
            String[] lines = firmwareVersionsInformation.split("\n");
            String[] columns;
            Software serverSoftware, localSoftware;


            for(String line : lines){
                columns = line.split(";");
                if (columns.length < 4)
                    continue;
                serverSoftware = new Software(columns[2], columns[1], columns[0], columns[3]);
                localSoftware = swMap.get(columns[0]);

                // A server entry replaces the local one only when none exists or its version is
                // strictly higher, so server 310 replaces local 305.
                if (localSoftware == null || (Integer.valueOf(columns[1]) > localSoftware.getVersion()) ) {

                    swMap.put(columns[0], serverSoftware);
                    found=true;
                }

            }

        }
        catch(Exception ex){
            // A malformed line, such as one with a non-numeric version, ends parsing here; entries
            // replaced before it stay in swMap.
            logger.error(String.format("ERROR while parsing server files: %s",ex.getClass().toString()));
        }

        return (found);
        
    }

    public static Software checkStream(Software sw){


        // Looks up the stored image for the same target, or null if there is none.
        return(swMap.get(sw.getTarget()));
    }

    public static LinkedList<Software> checkForUpdate(Device dev, String swCurr) {

        int swCurrInt;
        String devId = dev.deviceId;
        LinkedList ret = new LinkedList<Software>();

        if(Properties.debugForceUpdate){
            swCurr = "V1.00";
        }

        // Turns "V1.23" into 123 by dropping the first character and the dot; an unparsable string
        // gives 0, so any stored image counts as newer.
        swCurr = swCurr.substring(1);
        swCurr = swCurr.replace(".", "");
        swCurr = swCurr.trim();
        try {
            swCurrInt = Integer.parseInt(swCurr);
        }
        catch(Exception e){
            swCurrInt = 0;
        }


        devId = devId.trim();

        if(deviceIdReplacement.containsKey(devId)){
            devId = deviceIdReplacement.get(devId);
        }


        // A device reporting "empty" with a known class is treated as damaged. It takes the last
        // id listed for its class, that id is written back to the device, and its version is reset
        // to 0 so an update is offered.
        if(devId.compareTo("empty")==0 && dev.getDeviceClass() != 0x00){
            InfoPerDeviceClass temp = actionController.deviceFactorySettings.getDeviceInfoPerDeviceClass(dev.getDeviceClass());
            
            if( temp != null){
                String deviceIDs[] = temp.deviceId;
                devId = deviceIDs[deviceIDs.length - 1];
                logger.debug("Device ID not found, recovered by device class. Damaged module assumed.");

                dev.deviceId = devId;
                swCurrInt = 0;
            }
            
        }



        Software swDb = swMap.get(devId);
        Software swUpdateDb = swMap.get(devId + " <UPDATE>");

        if( (swDb != null) && (swDb.getVersion() > swCurrInt) ){
            ret.add(swDb);
        }
        // The follow-up image is offered only from version 300 on, either on the device or in the
        // main image, and only if it is newer than both. For example, with current 250, main 310
        // and follow-up 320, both 310 and 320 are returned.
        if( (swUpdateDb != null) && (swCurrInt >= 300 || (swDb != null && swDb.getVersion() >= 300)) && (swUpdateDb.getVersion() > swCurrInt) &&  (swDb == null || swUpdateDb.getVersion() > swDb.getVersion() ) ){
            ret.add(swUpdateDb);
        }


        return(ret);
    }

    public static LinkedList<Software> checkForBootloaderUpdate(Device dev, String swCurr){
        int itemp;
        String devId = dev.deviceId;
        LinkedList<Software> returnList = new LinkedList<Software>();

        if(Properties.debugForceUpdate){
            swCurr = "V1.00";
        }

        try {
            // Parsing happens inside the try here, so a bad or too-short string gives 999, and
            // then only a stored version above 999 would be offered.
            swCurr = swCurr.substring(1);
            swCurr = swCurr.replace(".", "");
            swCurr = swCurr.trim();
            itemp = Integer.parseInt(swCurr);
        }
        catch(Exception e){
            itemp = 999;
        }

        if(deviceIdReplacement.containsKey(devId)){
            devId = deviceIdReplacement.get(devId);
        }

        // From here devId holds the bootloader type, which is also the key of that bootloader's
        // image in swMap.
        devId = (String) bootLoaderVersion.get(devId.trim());
        if(devId == null){
            logger.debug(String.format("No bootloader found for deviceId <%d, %s>",dev.backRefAddress,devId));
            return(null);
        }

        Software temp = swMap.get(devId);

        if(temp == null){
            logger.debug(String.format("No software found for deviceId <%d, %s>",dev.backRefAddress,devId));
            return(null);
        }

        if(temp.getVersion() > itemp){
            // Crossing a major version, the hundreds digit, needs a step image. For example, "BCS
            // - SC 32k" maps to "M328_OW_16"; current 250 gives from 2, which is raised to 3, so a
            // stored 410 needs key "M328_OW_16_3TO4". The result is the list [step, 410], or null
            // if the step is missing.
            if(temp.getVersion()/100 != itemp/100){



                int from = itemp/100;
                if(from <= 3){
                    from = 3;
                }

                // without the step between the two major versions the bootloader can't be updated
                Software step = swMap.get(String.format("%s_%dTO%d",devId.trim(), from,temp.getVersion()/100));
                if(step == null){
                    return(null);
                }
                returnList.add(step);
            }
            returnList.add(temp);
            return(returnList);
        }

        return(null);
    }

    /**
     * Imports every .ssc file in the directory and deletes each one afterwards; returns true
     * whenever the listing has more than one entry, even if none of them was a .ssc file.
     */
    private static boolean loadSscFiles(File directory){
        String[] files = directory.list();
        Software softwareFile = null;

        if( files.length > 1){

            for(int i=0; i < files.length; i++){
                if(files[i].endsWith(".ssc")){
                    File f = new File(directory, files[i]);
                    softwareFile = new Software(f);

                    // An M-type image with version 400 is stored as the 3-to-4 step, under the
                    // same key format that checkForBootloaderUpdate builds.
                    if(softwareFile.getTarget().startsWith("M") && softwareFile.getVersion() == 400){
                        swMap.put(softwareFile.getTarget() + "_3TO4", softwareFile);
                    }
                    else {
                        swMap.put(softwareFile.getTarget(), softwareFile);

                        logger.debug(String.format("Speichere %s in die Softwaredatenbank",f));
                    }

                    keySet = swMap.keySet();
                    f.delete();
                }
            }
            return(true);
        }

        return(false);
    }

    public static void SoftwareVersions() {
        boolean writeSwDb = false;

        bootLoaderVersion = new TreeMap <String, String>();
        bootLoaderVersion.put("BCS - LIGHT", "M168_OW_8");
        bootLoaderVersion.put("BCS - LIGHT 32k", "M328_OW_8");
        bootLoaderVersion.put("BCS - LIGHT 416 32k", "M328_OW_8");
        bootLoaderVersion.put("BCS - LIGHT MULT 32k", "M328_OW_8");
        bootLoaderVersion.put("BCS - SERCO", "M168_OW_8");
        bootLoaderVersion.put("BCS - SERCO 32k", "M328_OW_8");
        bootLoaderVersion.put("BCS - SC 32k", "M328_OW_16");
        bootLoaderVersion.put("USB-Interface", "M328_UART_16");
        bootLoaderVersion.put("USBMultiInterface", "M328_UART_16");
        bootLoaderVersion.put("LightAssistant", "M328_UART_16");
        bootLoaderVersion.put("LightAssistant416", "M328_UART_16");
        bootLoaderVersion.put("IR - Receiver", "M328_OW_16");
        bootLoaderVersion.put("IR - Receiver V2", "M328_OW_16");
        bootLoaderVersion.put("IR - Receiver 622", "M328_OW_16");
        bootLoaderVersion.put("IR - Sender", "M328_OW_16");
        bootLoaderVersion.put("IR - Sender V2", "M328_OW_16");
        deviceIdReplacement = new TreeMap <String, String>();
        deviceIdReplacement.put("BCS - SERCO", "BCS - SERCO 32k");
        deviceIdReplacement.put("IR - Sender V2", "IR - Sender");






        
        File file = new File(DesktopApplication1.getDocPath() + "\\software\\software.bin");
        // When no saved database exists or the application version has changed, the bundled
        // software.bin relative to the working directory is read instead, and the result is
        // written to the document path below.
        if (!file.exists() || GetSetInit.getInit ("VERSION").compareTo(Properties.applicationVersion) != 0) {
            writeSwDb = true;
            GetSetInit.setInit("VERSION", Properties.applicationVersion);
            file = new File("software//software.bin");
        }

        swMap = (TreeMap <String, Software>)EncryptStream.read(file.getAbsolutePath());
        // A failed read yields an empty database rather than null.
        if(swMap == null) swMap = new TreeMap <String, Software>();
        

        keySet = swMap.keySet();
        Iterator iter = keySet.iterator();
        
        String key;
        Software temp;
        while(iter.hasNext()){
            key = (String)iter.next();
            temp = swMap.get(key);

            logger.debug(temp.getTarget() + ": " + temp.getVersionString());

            // A key with surrounding spaces is moved to its trimmed form. Because the map has
            // changed, the iterator restarts from the beginning after each move; keys already
            // trimmed simply pass the check.
            if(key.compareTo(key.trim()) != 0){
                swMap.remove(key);
                swMap.put(key.trim(), temp);

                iter = keySet.iterator();
            }
        }

        keySet = swMap.keySet();
        iter = keySet.iterator();
        while(iter.hasNext()){
            key = (String)iter.next();
            temp = swMap.get(key);
            logger.direct(String.format("%s,%s;<<",temp.getTarget(), temp.getVersionString()));
        }
        logger.direct("");

        // .ssc files placed in software/ are imported at start-up.
        File directory = new File("software/");
        
        if(loadSscFiles(directory) || writeSwDb){

            logger.debug(String.format("Schreibe %s", DesktopApplication1.getDocPath() + "\\software\\software.bin"));
            EncryptStream.write(DesktopApplication1.getDocPath() + "\\software\\software.bin", swMap);
        }
    }

    public static void downloadSoftwareVersions(UpdateInfoList updateInfoList){

        Iterator iter = updateInfoList.getUpdateInfoList().iterator();
        while(iter.hasNext()){
            UpdateInfo info = (UpdateInfo)iter.next();

            for(Software sw : info.swList){
                // Only server modules whose file name resolves inside the document path are
                // downloaded.
                if(sw.isServerModule() && isInsideDocPath(sw.getFileName()))
                actionController.downloadFTPFile(DesktopApplication1.getDocPath() + sw.getFileName(), "/updates/software/" + sw.getFileName() );
            }

            if(info.bootLoaderList != null){
                for(Software sw : info.bootLoaderList){

                    if(sw.isServerModule() && isInsideDocPath(sw.getFileName()))
                    actionController.downloadFTPFile(DesktopApplication1.getDocPath() + sw.getFileName(), "/updates/software/" + sw.getFileName() );
                }
            }

        }

        // Imports the downloaded .ssc files from the document path, and persists the database only
        // if loadSscFiles returns true.
        if(loadSscFiles(new java.io.File( DesktopApplication1.getDocPath() ))){

            logger.debug(String.format("Schreibe %s", DesktopApplication1.getDocPath() + "\\software\\software.bin"));
            EncryptStream.write(DesktopApplication1.getDocPath() + "\\software\\software.bin", swMap);
        }


        
    }

    /**
     * Both paths are resolved canonically, so a name such as "/../x.ssc" has its ".." collapsed
     * before the check. The target must lie strictly below the document path, and any IOException
     * rejects the name.
     */
    private static boolean isInsideDocPath(String fileName){
        try {
            File base = new File(DesktopApplication1.getDocPath()).getCanonicalFile();
            File target = new File(DesktopApplication1.getDocPath() + fileName).getCanonicalFile();
            if(target.toPath().startsWith(base.toPath()) && !target.equals(base)){
                return true;
            }
        }
        catch(IOException e){
        }
        logger.error(String.format("Ignoring update file outside document path: %s", fileName));
        return false;
    }

    /**
     * Returns the next image in key order on each call, or null once the keys are exhausted; the
     * iterator is created lazily and kept until resetSwStreamIterator clears it.
     */
    public static Software iterSwMap(){

        if(keySetIter == null){
            keySetIter = keySet.iterator();
        }

        if( ! keySetIter.hasNext()){
            return null;
        }
        String key = (String)keySetIter.next();
        return swMap.get(key);

    }

    public static void resetSwStreamIterator(){

        keySetIter = null;

    }
    public static boolean isEmpty(){
        return swMap.isEmpty();
    }

}
