/*
 * Keeps devices and value boards in one untyped HashMap, keyed by a prefix plus hexadecimal
 * numbers: devices live under "dev_<address>" and boards under "board_<output>_<address>". Lookups
 * by address rebuild the key. Whole-map queries first count the "dev_" keys, then probe addresses
 * from 1 upward until that many devices have been seen. Serialization writes only the device
 * entries, so value boards are not persisted and must be added again after loading.
 */
package db;

import gui.ValueBoard;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import types.Device;

public class DeviceMap implements Serializable {

    /**
     * Holds both Device and ValueBoard values, and only the key prefix tells them apart, so a
     * caller casting a lookup result must build the key with the matching prefix.
     */
    HashMap deviceMap = new HashMap();
    private static final long serialVersionUID = 3;

    @Override
    public String toString(){
        return String.format("DeviceMap size: %d", deviceMap.size());
    }

    public int size() {

        return deviceMap.size();

    }

    public void clear(){
        deviceMap.clear();
    }

    public void addDevice(Device dev){
        if(dev == null)
            return;
        // Keyed by the device's backRefAddress in lowercase hex, so address 26 gives "dev_1a"; a
        // second device with the same address replaces the first.
        deviceMap.put("dev_" + Integer.toHexString(dev.backRefAddress), dev);
    }

    public void addValueBoard(int address, int outputNr, ValueBoard board){
        // The output number comes first in the key, so output 2 at address 16 is stored as
        // "board_2_10"; getValueBoard must build the key in the same order.
        deviceMap.put("board_" + Integer.toHexString(outputNr) + "_" + Integer.toHexString(address), board);
    }

    public Device getDevice(int address){
        return (Device)deviceMap.get("dev_" + Integer.toHexString(address));
    }

    public Device getFirstDevice(){
        Device dev = null;
        // Probes addresses 1 to 255 in order and returns the lowest-addressed device, or null if
        // none is stored in that range.
        for(int address = 1; address < 256; address++){
            dev = (Device)deviceMap.get("dev_" + Integer.toHexString(address));
            if(dev != null){
                break;
            }
        }
        return dev;
    }

    public Device getDeviceByDeviceClass(int deviceClass) {
        int i;
        // Bounded by getHighestDeviceAddress, so only addresses up to 127 are searched; the first
        // match in address order wins.
        for (i = 1; i <= getHighestDeviceAddress(); i++) {
            Device device = getDevice(i);
            if (device != null) {
                if (device.getDeviceClass() == deviceClass) {
                    return device;
                }
            }
        }
        return null;
    }


    public LinkedList<Device> getAllDevices(boolean sortedByDevClass, boolean sortedByName, boolean onlyVisible){
        int i=0, devMapSize=0;
        LinkedList<Device> devList = new LinkedList<Device>();
        Device temp;

        // Counts device keys only, so the probe loop below knows when every device has been found;
        // boards are excluded because the "dev_" probe never reaches them.
        Iterator iter = deviceMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            if (key.startsWith("dev_")) {
                devMapSize++;
            }
        }

        // Walks addresses upward from 1 and decrements the count on each hit, stopping at the
        // first empty address after the count reaches zero; devices filtered out by onlyVisible
        // still decrement it.
        while(true){
            i++;
            temp = (Device)deviceMap.get("dev_" + Integer.toHexString(i));
            if(temp == null){
                if(devMapSize == 0)
                    break;
                else
                    continue;
            }
            else{
                devMapSize--;
            }

            if(!onlyVisible)
                devList.add(temp);
            else{
                if(temp.visible)
                    devList.add(temp);
            }
        }


        // Name sorting takes precedence when both flags are set; with neither flag, the list stays
        // in ascending address order.
        if(sortedByName)
            Collections.sort(devList, new deviceComparatorByName());
        else if(sortedByDevClass)
            Collections.sort(devList, new deviceComparatorByDevClass());

        return(devList);
    }

    public int getHighestDeviceAddress (){
        int i = 0;
        int highestAddress = 0;
        Device temp;

        int devMapSize = 0;
        Iterator iter = deviceMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            if (key.startsWith("dev_")) {
                devMapSize++;
            }
        }

        // Uses the same counting scheme as getAllDevices but is capped at address 127, so a device
        // above that is never reported as highest.
        while(++i < 128){
            temp = (Device)deviceMap.get("dev_" + Integer.toHexString(i));
            if(temp == null){
                if(devMapSize == 0) {
                    break;
                }
                else continue;
            }
            else{
                highestAddress = i;
                devMapSize--;
            }
        }
        return highestAddress;

    }

    /**
     * The device is read before its key is removed so it can be reinserted under the new key; if
     * nothing is stored at oldAddr, the new key maps to null. The device's backRefAddress is left
     * as it was.
     */
    public void changeAddress(int oldAddr, int newAddr) {
        Device dev = (Device)deviceMap.get("dev_" + Integer.toHexString(oldAddr));
        deviceMap.remove("dev_" + Integer.toHexString(oldAddr));
        deviceMap.put("dev_" + Integer.toHexString(newAddr), dev);
    }

    public void remove(Device dev){
        deviceMap.remove("dev_" + Integer.toHexString(dev.backRefAddress));
    }

    public ValueBoard getValueBoard(int address, int outputNr){
        return (ValueBoard)deviceMap.get("board_" + Integer.toHexString(outputNr) + "_" + Integer.toHexString(address));
    }

    /**
     * Value boards share this map, so the cast fails for them and the swallowed exception skips
     * them; devices whose uid differs are skipped too.
     */
    public boolean isDeviceInMap(String uid){
        for (Object o : deviceMap.values()) {
            try {
                Device dev = (Device) o;
                if (dev.uid.compareTo(uid) != 0) {
                    continue;
                }
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }


    /**
     * Copies only the "dev_" entries into a new map and writes it after a format tag string, so
     * value boards are dropped on save.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        HashMap temp = new HashMap();

        Iterator iter = deviceMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            if (key.startsWith("dev_")) {
                temp.put(key, deviceMap.get(key));
            }
        }

        oos.writeObject("V1");
        oos.writeObject(temp);

    }

    /**
     * Reads the tag written by writeObject without checking it, then replaces the whole map with
     * the stored device entries.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException{
        String version = (String) ois.readObject();
        deviceMap = (HashMap)ois.readObject();
    }

    /**
     * Puts device classes 64 to 79 ahead of all others, then orders by ascending class; within one
     * class it compares names with position words stripped.
     */
    class deviceComparatorByDevClass implements Comparator{
        private String replace(String a) {
            String res = a;
            res = res.replaceAll(" ", "");
            // Spaces are removed first, and each long word is removed before its short form, so
            // "links" goes before "li"; otherwise removing "li" first would leave "nks" behind.
            // For example, "Licht links vorne" becomes "Lichtlinksvorne", then "Lichtvorne", then
            // "Licht".
            res = res.replaceAll("links", "");
            res = res.replaceAll("rechts", "");
            res = res.replaceAll("li", "");
            res = res.replaceAll("re", "");
            res = res.replaceAll("vorne", "");
            res = res.replaceAll("hinten", "");
            res = res.replaceAll("vo", "");
            res = res.replaceAll("hi", "");
            return res;
        }

        @Override
        public int compare(Object o1, Object o2) {
            Device d1 = (Device) o1;
            Device d2 = (Device) o2;

            boolean first1 = d1.getDeviceClass() >= 63 + 1 && d1.getDeviceClass() <= 63 + 16;
            boolean first2 = d2.getDeviceClass() >= 63 + 1 && d2.getDeviceClass() <= 63 + 16;
            if (first1 && !first2) return -1;
            if (first2 && !first1) return 1;
            if (d1.getDeviceClass() == d2.getDeviceClass()) {
                String name1 = replace(d1.getName());
                String name2 = replace(d2.getName());
                return (name1.compareTo(name2));
            } else if (d1.getDeviceClass() > d2.getDeviceClass()) {
                return 1;
            } else if (d1.getDeviceClass() < d2.getDeviceClass()) {
                return -1;
            } else {
                return 0;
            }
        }

      
    }

    /**
     * Uses plain case-sensitive String order, so uppercase names sort before lowercase ones.
     */
    class deviceComparatorByName implements Comparator{

        @Override
        public int compare(Object o1, Object o2) {
            Device d1 = (Device)o1;
            Device d2 = (Device)o2;

            return (d1.getName().compareTo(d2.getName()));
        }

    }

}
