package types;

import java.util.LinkedList;

/**
 * The updates of one module: its firmware and, where needed first, its bootloader.
 */
public class UpdateInfo {
    public LinkedList<Software> swList = new LinkedList<Software>();
    public LinkedList<Software> bootLoaderList;
}
