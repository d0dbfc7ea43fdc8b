/*
 * Holds the update entries of several modules in one list that callers fill and read directly.
 */
package types;

import java.util.LinkedList;

public class UpdateInfoList {
    private final LinkedList<UpdateInfo> updateInfoList = new LinkedList<UpdateInfo>();

    public LinkedList<UpdateInfo> getUpdateInfoList() {
        return updateInfoList;
    }
}
