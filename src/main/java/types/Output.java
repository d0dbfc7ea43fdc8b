/*
 * Holds one output's settings in seven SingleValue lists: a general list, plus a global and a
 * function list for each of the first, second and additional function groups. backRefSelectedGroup
 * picks the group and maps it to a LoadThread load mode, and overWriteBackRefState and
 * resetBackRefState swap it temporarily and restore it. option carries the output type in its low
 * two bits, which Device.getFctListForOutput reads. Custom serialization writes the lists, the
 * group, the flags and the owning device in a fixed order.
 */
package types;

import Algorithms.LoadThread;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;

public class Output implements Cloneable, Serializable
{

    private static final long serialVersionUID = 4;

    public LinkedList<SingleValue> outputGlobal = new LinkedList<SingleValue>();
    public LinkedList<SingleValue> outputFirstGlobalSettings = new LinkedList<SingleValue>();
    public LinkedList<SingleValue> outputFirstFunctionSettings = new LinkedList<SingleValue>();
    public LinkedList<SingleValue> outputSecondGlobalSettings = new LinkedList<SingleValue>();
    public LinkedList<SingleValue> outputSecondFunctionSettings = new LinkedList<SingleValue>();
    public LinkedList<SingleValue> outputAdditionalGlobalSettings = new LinkedList<SingleValue>();
    public LinkedList<SingleValue> outputAdditionalFunctionSettings = new LinkedList<SingleValue>();

    public int backRefSelectedGroup = 0;

    private int backRefSelectedGroupTmp = -1; // used to save original state for overwriting it

    public boolean extended = false;

    public int option; // extended options, e.g. output type
    public int outputNr;

    public Device device;

    /**
     * Object.clone makes a shallow copy: the settings lists and the device are shared with the
     * original, so changing a list through the clone changes both.
     */
    @Override
    public Output clone() throws CloneNotSupportedException
    {
        return (Output) super.clone();
    }

    public Output(int outputNr, Device device)
    {
        this.outputNr = outputNr;
        this.device = device;
    }

    /**
     * Renumbers the output and every SingleValue in all seven lists, so that each backRefOutputNr
     * stays equal to outputNr.
     */
    public void overwriteOutputNr(int newOutputNr)
    {
        this.outputNr = newOutputNr;

        for (SingleValue val : this.outputGlobal)
            val.backRefOutputNr = newOutputNr;

        for (SingleValue val : this.outputFirstGlobalSettings)
            val.backRefOutputNr = newOutputNr;

        for (SingleValue val : this.outputFirstFunctionSettings)
            val.backRefOutputNr = newOutputNr;

        for (SingleValue val : this.outputSecondGlobalSettings)
            val.backRefOutputNr = newOutputNr;

        for (SingleValue val : this.outputSecondFunctionSettings)
            val.backRefOutputNr = newOutputNr;

        for (SingleValue val : this.outputAdditionalGlobalSettings)
            val.backRefOutputNr = newOutputNr;

        for (SingleValue val : this.outputAdditionalFunctionSettings)
            val.backRefOutputNr = newOutputNr;
    }

    public static final int OUTPUT_TYPE_SERCO = 1;
    public static final int OUTPUT_TYPE_LIGHT = 2;
    public static final int OUTPUT_TYPE_SC = 3;
    /**
     * The low two bits of option hold the type, with 0 meaning no type;
     * Device.outputGlobalSettingsModifiable reads bit 0x20 of the same field.
     */
    public static final int OUT_TYPE_MASK = 0x3;

    public int getOutputType()
    {
        return (this.option & OUT_TYPE_MASK);
    }

    /**
     * Looks this output up by outputNr in the owning device's class info, so the device's
     * deviceInfo must be set.
     */
    public InfoPerDeviceClass.OutputInfo getOutputInfo()
    {
        return this.device.getDeviceInfo().getOutputInfo(this.outputNr);
    }

    public int getBackRefSelectedGroup()
    {
        return backRefSelectedGroup;
    }

    /**
     * Group 0 maps to the first, 2 to the second and 3 to the additional function load mode; group
     * 1 or any other value throws UnsupportedOperationException.
     */
    public int getLoadMode()
    {
        switch (getBackRefSelectedGroup())
        {
            case 0x00:
                return LoadThread.LOAD_OUTPUTS_FIRST_FUNCTION;

            case 0x02:
                return LoadThread.LOAD_OUTPUTS_SECOND_FUNCTION;

            case 0x03:
                return LoadThread.LOAD_OUTPUTS_ADDITIONAL_FUNCTION;

            default:
                throw new UnsupportedOperationException("Invalid load mode.");
        }
    }

    public void setBackRefSelectedGroup(int state)
    {
        this.backRefSelectedGroup = state;
    }

    /**
     * Saves the current group only on the first override, so repeated overrides still restore the
     * group that was active before the first one.
     */
    public void overWriteBackRefState(int state)
    {
        // copy state if not already set
        if (backRefSelectedGroupTmp == -1)
        {
            backRefSelectedGroupTmp = backRefSelectedGroup;
        }

        backRefSelectedGroup = state;
    }

    /**
     * Restores the saved group but keeps it saved, so later overrides keep returning to that same
     * value; with nothing saved (-1) it does nothing.
     */
    public void resetBackRefState()
    {
        if (backRefSelectedGroupTmp > -1)
        {
            backRefSelectedGroup = backRefSelectedGroupTmp;
        }
    }

    /********************************************************
     * 
     * toString Methode zur Darstellung in der Tabelle als Output im Tabellenkopf
     * 
     */
    @Override
    public String toString()
    {

        try
        {
            // Shows the first general setting followed by one asterisk per group number, so group
            // 2 appends two asterisks. An empty outputGlobal or a group outside 0 to 5 lands in
            // the catch and yields an empty string.
            return outputGlobal.get(0).getStringValue() + "*****".substring(0, backRefSelectedGroup);
        }

        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * The following methods are used for file serialization
     */
    private void writeObject(ObjectOutputStream oos) throws IOException
    {

        // Write all values
        oos.writeObject(this.outputGlobal);
        // The order must match readObject exactly; the owning device is written last, and Java
        // serialization writes an already-written device as a back-reference.
        oos.writeObject(this.outputFirstGlobalSettings);
        oos.writeObject(this.outputFirstFunctionSettings);
        oos.writeObject(this.outputSecondGlobalSettings);
        oos.writeObject(this.outputSecondFunctionSettings);
        oos.writeObject(this.outputAdditionalGlobalSettings);
        oos.writeObject(this.outputAdditionalFunctionSettings);
        oos.writeObject(this.backRefSelectedGroup);
        oos.writeObject(this.extended);
        oos.writeObject(this.outputNr);
        oos.writeObject(this.option);
        oos.writeObject(this.device);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException
    {
        this.outputGlobal = (LinkedList<SingleValue>) ois.readObject();
        this.outputFirstGlobalSettings = (LinkedList<SingleValue>) ois.readObject();
        this.outputFirstFunctionSettings = (LinkedList<SingleValue>) ois.readObject();
        this.outputSecondGlobalSettings = (LinkedList<SingleValue>) ois.readObject();
        this.outputSecondFunctionSettings = (LinkedList<SingleValue>) ois.readObject();
        this.outputAdditionalGlobalSettings = (LinkedList<SingleValue>) ois.readObject();
        this.outputAdditionalFunctionSettings = (LinkedList<SingleValue>) ois.readObject();
        this.backRefSelectedGroup = (Integer) ois.readObject();
        this.extended = (Boolean) ois.readObject();
        this.outputNr = (Integer) ois.readObject();
        this.option = (Integer) ois.readObject();
        this.device = (Device) ois.readObject();
        // not in the stream: no group is saved yet
        this.backRefSelectedGroupTmp = -1;
    }

}
