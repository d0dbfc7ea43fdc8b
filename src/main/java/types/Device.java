/*
 * Represents one connected module: its output and mixer counts, version strings, name, settings
 * and function lists, and a list of Output objects that each point back to this device.
 * Device-class details come from ActionController's factory settings through setDeviceClass, which
 * readObject calls again because deviceInfo is not written to the stream. setPingResult drives the
 * available flag and the title of an open module window. The custom writeObject and readObject
 * start with a version tag, so streams of versions 1 to 4 load, and later fields keep their
 * initGlobals defaults when absent. The uid helpers convert between the stored uid and a
 * dd.mm.20yy date.
 */
package types;

import Algorithms.LoadThread;

import Control.ActionController;
import Control.Misc;

import db.KDictionary;
import db.SoftwareVersions;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Random;

public class Device implements Serializable, Comparable<Device>
{

    /**
     * Layout changes of the stream are tracked by the "V<n>" tag written first in writeObject, not
     * by this value.
     */
    private static final long			serialVersionUID		= 3;

    /**
     * Stride between the first, second and additional function blocks in convertOutputNr;
     * setMaxNrOfOutputs will not set it back to 0 once it is positive.
     */
    private int							maxNrOfOutputs;
    private int							nrOfOutputs;
    private int							nrOfAnalogMixers;
    private int							nrOfDigitalMixers;
    private int							currentOutputOptions;

    public String						deviceId;
    public String						romVersion;														// e.g. "V0.05"
    public String						bootLoaderVersion;

    private String						name;
    public LinkedList<SingleValue>		globalSettingsList;
    public LinkedList<Output>			outputList;
    /**
     * Module address; 1 and 0xfe count as master in isMaster, and setPingResult prints it as two
     * hex digits in its log messages.
     */
    public int							backRefAddress;
    public ArrayList<ComboBoxEntity>	fctListLight;
    public ArrayList<ComboBoxEntity>	fctListSc;
    public ArrayList<ComboBoxEntity>	fctListSerco;
    public ArrayList<ComboBoxEntity>	tagsSwitches;
    /**
     * Kept in raw form; uidAscii, uidDecode and uidValidate pass it through Misc.b2a_hex before
     * reading it.
     */
    public String						uid;
    private int							deviceClass;
    public String						deviceClassDecoded;
    /**
     * readObject sets this to true after restoring outputList from the stream.
     */
    public boolean						outputsLoaded;
    /**
     * Filled by setDeviceClass and not serialized; it stays null if the factory settings give
     * neither a class entry nor a default.
     */
    private InfoPerDeviceClass			deviceInfo;
    public boolean						markerStartScreen;

    ActionController					actionController;
    public ArrayList					tagsProp;

    LinkedList							allDevices;
    public Device						subDevice;

    public int							communicationTest;
    /**
     * Only stored and serialized in this class, from stream version 3 on.
     */
    String								pwmMappingTable;												// Werte fuer PWM Ausgaenge Mapping

    public WindowStructureInfo			moduleWindowInfo;												// Pointer auf das Moduldialog Fenster,
    // wenn vorhanden
    private int							notFoundWhilePinging;											// Counter fuer verpasste Rueckmeldungen bei
    // Ping
    public boolean						available;
    public boolean						visible;

    public int							nameLength;
    /**
     * OK or DAMAGED; DAMAGED makes getName use a plain dictionary translation instead of
     * device-name translation.
     */
    public int							status;
    public static final int				OK						= 1;
    public static final int				DAMAGED					= 0;

    public static final int				TRACK4					= 4;

    /********************************************************************************************
     * 
     * Konstruktor der Klasse
     * 
     */

    public Device()
    {

        initGlobals();

        // A new device starts with 64 outputs numbered 0 to 63; readObject replaces the whole list
        // with the one from the stream.
        for (int i = 0; i < 64; i++)
        {
            Output output = new Output(i, this);
            outputList.add(output);
        }
    }

    /**
     * Resets the fields listed here to defaults, and readObject calls it first so that fields an
     * older stream lacks keep these values. It leaves outputList empty, so the constructor adds
     * its outputs afterwards; fields not named here, such as deviceClass or pwmMappingTable, are
     * not reset.
     */
    private void initGlobals()
    {
        maxNrOfOutputs = 0;
        currentOutputOptions = 0;
        deviceId = "";
        romVersion = "V9.99";
        bootLoaderVersion = "V9.99";

        name = "<html><b>Beschädigtes Modul</b></html>";

        globalSettingsList = new LinkedList<SingleValue>();
        outputList = new LinkedList<Output>();
        fctListLight = new ArrayList<ComboBoxEntity>();
        fctListSc = new ArrayList<ComboBoxEntity>();
        fctListSerco = new ArrayList<ComboBoxEntity>();
        tagsSwitches = new ArrayList<ComboBoxEntity>();
        uid = Misc.a2b_hex("00000000");

        // Not serialized; readObject fetches the singleton again.
        actionController = ActionController.getInstance();
        tagsProp = new ArrayList();
        allDevices = new LinkedList();
        subDevice = null;

        notFoundWhilePinging = 0;
        available = true;
        visible = true;

        nameLength = 32;
        status = OK;
        communicationTest = 0;

        markerStartScreen = false;

        outputsLoaded = false;
    }

    /*
     * Override Methoden
     */

    @Override
    public String toString()
    {
        return name;
    }

    @Override
    public int compareTo(Device other)
    {
        // Orders by the raw stored name, not by the translated text from getName.
        return this.name.compareTo(other.name);
    }

    public String getName()
    {
        if (status == DAMAGED)
        {
            return KDictionary.getTranslation(name);
        }
        else
        {
            return KDictionary.translateDeviceName(name);
        }
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /***********************************************************************************************
     * 
     * Das Modul auf eine neue Softwareversion pruefen
     * 
     */

    public LinkedList checkForUpdate()
    {
        return SoftwareVersions.checkForUpdate(this, romVersion);
    }

    /***********************************************************************************************
     * 
     * Get the function list for one output
     * 
     */

    public ArrayList<ComboBoxEntity> getFctListForOutput(int outputNr)
    {
        // A new list is returned, so callers can change it without touching the device's own
        // lists; the entries themselves are shared.
        ArrayList<ComboBoxEntity> returnList = new ArrayList<ComboBoxEntity>();

        // Output number -1 or output type 0 takes the first non-empty list in the order light,
        // serco, sc, and yields an empty list if all three are empty; -1 is checked first so
        // outputList.get is never called with it.
        if (outputNr == -1 || outputList.get(outputNr).getOutputType() == 0)
        {
            if (this.fctListLight.size() > 0)
            {
                returnList.addAll(fctListLight);
                return returnList;
            }

            if (this.fctListSerco.size() > 0)
            {
                returnList.addAll(fctListSerco);
                return returnList;
            }

            if (this.fctListSc.size() > 0)
            {
                returnList.addAll(fctListSc);
                return returnList;
            }
        }

        else
        {
            // Types 1, 2 and 3 select the serco, light and sc list respectively.
            switch (outputList.get(outputNr).getOutputType())
            {
                case Output.OUTPUT_TYPE_SERCO:
                    returnList.addAll(fctListSerco);
                    break;

                case Output.OUTPUT_TYPE_LIGHT:
                    returnList.addAll(fctListLight);
                    break;

                case Output.OUTPUT_TYPE_SC:
                    returnList.addAll(fctListSc);
                    break;

                default:
                    break;
            }
        }

        return returnList;
    }

    public boolean outputGlobalSettingsModifiable(int output)
    {
        // Bit 0x20 of the output's option locks its global settings; for example, option 0x22
        // gives false and 0x02 gives true.
        return (this.outputList.get(output).option & 0x20) != 0x20;
    }

    public boolean isMaster()
    {
        return this.backRefAddress == 1 || this.backRefAddress == 0xfe;
    }

    /**
     * Only the single character after the first is parsed, and a non-digit there throws
     * NumberFormatException.
     */
    public int getVersionTrack()
    {
        // The track is the major version digit of romVersion, e.g. "V4.34b"
        return Integer.parseInt(romVersion.substring(1, 2));
    }

    public int getNrOfAnalogMixers()
    {
        return this.nrOfAnalogMixers;
    }

    /**
     * A count of 255 is stored as 0; any other value is kept as given.
     */
    public void setNrOfAnalogMixers(int numberOfAnalogMixers)
    {
        if (numberOfAnalogMixers == 255)
        {
            numberOfAnalogMixers = 0;
        }

        this.nrOfAnalogMixers = numberOfAnalogMixers;
    }

    public int getNrOfDigitalMixers()
    {
        return nrOfDigitalMixers;
    }

    /**
     * Same rule as for analog mixers: 255 is stored as 0.
     */
    public void setNrOfDigitalMixers(int numberOfDigitalMixers)
    {
        if (numberOfDigitalMixers == 255)
        {
            numberOfDigitalMixers = 0;
        }

        this.nrOfDigitalMixers = numberOfDigitalMixers;
    }

    /**
     * Maps an output number into a flat index whose blocks are maxNrOfOutputs apart. With
     * maxNrOfOutputs 16, output 3 gives 3, 19 or 35 for the first, second or additional function
     * mode; any other mode throws UnsupportedOperationException.
     */
    public int convertOutputNr(int outputNr, int loadMode)
    {

        switch (loadMode)
        {
            case LoadThread.LOAD_OUTPUTS_FIRST_FUNCTION:
                return outputNr;

            case LoadThread.LOAD_OUTPUTS_SECOND_FUNCTION:
                return outputNr + this.maxNrOfOutputs;

            case LoadThread.LOAD_OUTPUTS_ADDITIONAL_FUNCTION:
                return outputNr + 2 * this.maxNrOfOutputs;

            default:
                throw new UnsupportedOperationException("Invalid load mode.");
        }
    }

    public int getNrOfOutputs()
    {
        return this.nrOfOutputs;
    }

    /**
     * Sum of outputs, digital mixers and analog mixers.
     */
    public int getNrOfAllOutputElements()
    {

        return this.nrOfOutputs + this.getNrOfDigitalMixers() + this.getNrOfAnalogMixers();
    }

    public void setNrOfOutputs(int numberOfOutputs)
    {
        this.nrOfOutputs = numberOfOutputs;
    }

    public int getMaxNrOfOutputs()
    {
        return this.maxNrOfOutputs;
    }

    /**
     * A 0 is ignored once a positive maximum is known, so a later 0 cannot wipe it; a 0 on a
     * device still at 0 is stored.
     */
    public void setMaxNrOfOutputs(int maxNumberOfOutputs)
    {
        if ((maxNumberOfOutputs == 0) && (this.maxNrOfOutputs > 0))
        {
            return;
        }

        this.maxNrOfOutputs = maxNumberOfOutputs;
    }

    /**
     * With no maximum set and nrOfOutputs above 16, the count is split into nibbles: the high
     * nibble becomes the maximum and the low nibble the count. For example, 0x28 (40) gives
     * maxNrOfOutputs 2 and nrOfOutputs 8; values up to 16 are left alone.
     */
    public void validateNrOfOutputs()
    {
        if ((this.maxNrOfOutputs == 0) && (this.nrOfOutputs > 16))
        {
            this.maxNrOfOutputs = (this.nrOfOutputs >> 4);
            this.nrOfOutputs &= 0x0f;
        }
    }

    /**
     * Linear search that returns the first setting whose key equals id, or null when none matches.
     */
    public SingleValue getGlobalSetting(int id)
    {
        for (SingleValue value : globalSettingsList)
        {
            if (value.key == id)
            {
                return value;
            }
        }
        return null;
    }

    /**
     * Class codes 0 and 0xff are both rejected; any other value counts as valid.
     */
    public boolean hasValidDeviceClass()
    {
        if ((deviceClass == 0) || (deviceClass == 0xff))
        {
            return false;
        }

        return true;
    }

    public int getDeviceClass()
    {
        return deviceClass;
    }

    /**
     * Stores the class and looks up its InfoPerDeviceClass, falling back to the default entry.
     * deviceClassDecoded is only updated when an entry was found and otherwise keeps its previous
     * value; actionController must already be set.
     */
    public void setDeviceClass(int devClass)
    {
        this.deviceClass = devClass;
        deviceInfo = actionController.deviceFactorySettings.getDeviceInfoPerDeviceClass(devClass);

        if (deviceInfo == null)
        {
            deviceInfo = actionController.deviceFactorySettings.getDefaultDeviceInfo();
        }

        if (deviceInfo != null)
        {
            this.deviceClassDecoded = deviceInfo.deviceClassDecoded;
        }
    }

    public InfoPerDeviceClass getDeviceInfo()
    {
        return deviceInfo;
    }

    /**
     * The following methods are used for file serialization; when updating the version string also the different cases in the readObject method
     * must be updated
     */

    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        // Increase if changes had impact on serialized datatype and earlier version will not work and
        // must be migrated
        oos.writeObject("V4");

        // The order below is the stream layout, and readObject reads in exactly this order, so any
        // change must be made there too. Fields not written, such as deviceInfo,
        // deviceClassDecoded, actionController and the window and ping state, are rebuilt or
        // defaulted when reading.
        oos.writeObject(this.maxNrOfOutputs);
        oos.writeObject(this.nrOfOutputs);
        oos.writeObject(this.nrOfAnalogMixers);
        oos.writeObject(this.nrOfDigitalMixers);
        oos.writeObject(this.currentOutputOptions);
        oos.writeObject(this.deviceId);
        oos.writeObject(this.romVersion);
        oos.writeObject(this.bootLoaderVersion);
        oos.writeObject(this.name);
        oos.writeObject(this.globalSettingsList);
        oos.writeObject(this.outputList);
        oos.writeObject(this.backRefAddress);
        oos.writeObject(this.tagsSwitches);
        oos.writeObject(tagsProp);
        oos.writeObject(uid);
        oos.writeObject(deviceClass); // Added in version 2
        oos.writeObject(this.pwmMappingTable); // Version 3
        oos.writeObject(this.fctListLight); // Version 4
        oos.writeObject(this.fctListSc); // Version 4
        oos.writeObject(this.fctListSerco); // Version 4
        // tagsSwitches is written a second time as part of the version 4 block; readObject reads
        // both copies, and the second one wins.
        oos.writeObject(this.tagsSwitches); // Version 4
        oos.writeObject(this.visible);
        // The sub-device goes through this same writeObject, so it carries its own version tag.
        oos.writeObject(this.subDevice);

    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        // Clear existing object
        initGlobals();

        // The first object is either the "V<n>" tag or, in a stream without a tag, already the
        // Integer for maxNrOfOutputs.
        Object obj = ois.readObject();
        int version;

        // Should be a string
        if (obj.getClass() == String.class)
        {
            // Parsed after the first character, so "V4" gives version 4.
            version = Integer.parseInt(((String) obj).substring(1));

            this.maxNrOfOutputs = (Integer) ois.readObject();
        }
        else
        {
            // Version before 2. Read current object
            version = 1;

            this.maxNrOfOutputs = (Integer) obj;
        }

        // read other values
        this.nrOfOutputs = (Integer) ois.readObject();
        this.nrOfAnalogMixers = (Integer) ois.readObject();
        this.nrOfDigitalMixers = (Integer) ois.readObject();
        this.currentOutputOptions = (Integer) ois.readObject();
        this.deviceId = (String) ois.readObject();
        this.romVersion = (String) ois.readObject();
        this.bootLoaderVersion = (String) ois.readObject();
        this.name = (String) ois.readObject();
        this.globalSettingsList = (LinkedList<SingleValue>) ois.readObject();
        this.outputList = (LinkedList<Output>) ois.readObject();
        this.backRefAddress = (Integer) ois.readObject();
        // Read again in the version 4 block; for version 4 streams that second value replaces this
        // one.
        this.tagsSwitches = (ArrayList) ois.readObject();
        this.tagsProp = (ArrayList) ois.readObject();
        this.uid = (String) ois.readObject();
        // An older stream ends before the fields of the later versions; they keep initGlobals' values.
        if (version >= 2)
            this.deviceClass = (Integer) ois.readObject(); // Added in version 2

        if (version >= 3)
            this.pwmMappingTable = (String) ois.readObject(); // Added version 3

        // Added version 4
        if (version >= 4)
        {
            fctListLight = (ArrayList<ComboBoxEntity>) ois.readObject();
            fctListSc = (ArrayList<ComboBoxEntity>) ois.readObject();
            fctListSerco = (ArrayList<ComboBoxEntity>) ois.readObject();
            tagsSwitches = (ArrayList<ComboBoxEntity>) ois.readObject();

            this.visible = (Boolean) ois.readObject();
            this.subDevice = (Device) ois.readObject();
        }

        // Mark output as loaded
        this.outputsLoaded = true;
        // A loaded device counts as unreachable until setPingResult sees an answer.
        this.available = false;

        actionController = ActionController.getInstance();
        // Recomputes deviceInfo and deviceClassDecoded, which are not in the stream; this needs
        // actionController, which is set on the line before.
        setDeviceClass(this.deviceClass);
    }

    /*******************************************************
     * 
     * SetPingResult
     * 
     * @param responsive
     * 
     * @return true if the module recovered or was not found
     * 
     */
    public boolean setPingResult(boolean responsive)
    {
        // When a module window is open, its title becomes the base title plus the name, framed by
        // asterisks if the module did not answer.
        if (this.moduleWindowInfo != null)
        {
            if (responsive)
            {
                moduleWindowInfo.frame.setTitle(actionController.focusedWindow.getBaseTitle() + getName());
            }
            else
            {
                moduleWindowInfo.frame.setTitle(actionController.focusedWindow.getBaseTitle() + "******  " + getName() + "  ******");
            }
        }

        if (responsive)
        {
            // An answer clears the miss counter; true is returned only when the device was
            // unavailable before, so repeated answers return false.
            notFoundWhilePinging = 0;
            if (!available)
            {
                System.out.println(String.format("Module recovered: %02x", this.backRefAddress));
                available = true;
                return true;
            }
        }
        else
        {
            notFoundWhilePinging++;

            // The threshold of 1 means a single miss marks the device unavailable, and each
            // further miss returns true again.
            if (notFoundWhilePinging >= 1)
            {
                System.out.println(String.format("Module is dead: %02x", this.backRefAddress));
                available = false;
                return true;
            }
        }

        return false;
    }

    /*******************************************************
     * 
     * overrides saved output by single one
     * 
     * @param outputNr
     *            index in outputList
     * @param output
     * 
     */

    public void setOutput(int outputNr, Output output)
    {
        // Replaces the entry at index outputNr; LinkedList.set throws if that index does not exist
        // yet.
        outputList.set(outputNr, output);
    }

    public String uidAscii()
    {
        return Misc.b2a_hex(uid);
    }

    /**
     * Reads the hex uid as a date: digits 1-2 give the day, digit 3 the month and digit 4 a year
     * code. For example, hex 0F75... gives day 15, month 7 and year 5+10 = 15, printed as
     * 15.07.2015; year codes below 4 get 0x10 added instead, so 2 becomes 18.
     */
    public String uidDecode()
    {
        String uidTemp = Misc.b2a_hex(uid);

        int day;
        int month;
        int year;

        // An empty uid reports "not loaded" before any parsing.
        if (uid.isEmpty())
        {
            return "not loaded";
        }

        // Both placeholder patterns skip parsing and print the fixed date 01.12.2011.
        if ((uidTemp.compareTo("00000000") == 0) || (uidTemp.compareTo("FFFFFFFF") == 0))
        {
            day = 1;
            month = 12;
            year = 11;
        }
        else
        {
            day = Integer.parseInt(uidTemp.substring(0, 2), 16);
            month = Integer.parseInt(uidTemp.substring(2, 3), 16);
            year = Integer.parseInt(uidTemp.substring(3, 4), 16);

            if (year < 4)
            {
                year += 0x10;
            }
            else
            {
                year += 10;
            }
        }

        return String.format("%02d.%02d.20%02d", day, month, year);
    }

    /**
     * Applies the same empty and placeholder checks as uidDecode; any other uid counts as valid.
     */
    public boolean uidValidate()
    {
        String uidTemp = Misc.b2a_hex(uid);

        if (uid.isEmpty())
        {
            return false;
        }

        if ((uidTemp.compareTo("00000000") == 0) || (uidTemp.compareTo("FFFFFFFF") == 0))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * ****************************************
     * 
     * Encode a date string into an uid
     * 
     */
    public String uidEncode(String date)
    {
        // Expects dd.mm.yyyy: the day comes from characters 0-1, the month from 3-4 and the year
        // from 8-9, minus 10. For example, 15.07.2015 gives day 15, month 7 and year 5, which is
        // the prefix 0F75.
        int day;
        int month;
        int year;

        day = Integer.parseInt(date.substring(0, 2), 10);
        month = Integer.parseInt(date.substring(3, 5), 10);
        year = Integer.parseInt(date.substring(8, 10), 10);
        year -= 10;

        Random rnd;
        // The clock-seeded random hex tail fills the rest; substring(0, 8) keeps only as many of
        // its digits as fit after the date part, which is four when month and year are single hex
        // digits.
        rnd = new Random(System.currentTimeMillis());
        return String.format("%02X%X%X%04X", day, month, year, rnd.nextLong()).substring(0, 8);
    }

    /*****************************************************
     * 
     * Get the translated name without html tags
     * 
     * @return the trimmed name
     */
    public String getTrimmedName()
    {
        // Starts from the translated name and strips its slashes, dots, HTML tags and exclamation marks.
        String name = getName().trim();
        name = name.replace("/", "");
        name = name.replace(".", "");

        name = name.replace("<html>", "");
        name = name.replace("</html>", "");
        name = name.replace("<b>", "");
        name = name.replace("</b>", "");
        name = name.replace("<center>", "");
        name = name.replace("</center>", "");
        name = name.replace("!", "");

        // Trimmed again because removing the tags can leave spaces at either end.
        name = name.trim();

        return name;
    }

}
