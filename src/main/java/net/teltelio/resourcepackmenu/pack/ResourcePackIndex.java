/*
 * Mutable holder for an index version, a first-run flag and a list of ResourcePackEntry records.
 */
package net.teltelio.resourcepackmenu.pack;

import java.util.ArrayList;
import java.util.List;

public class ResourcePackIndex {
    public int version = 1;
    public boolean firstRunCompleted = false;
    public List<ResourcePackEntry> packs = new ArrayList<>();
}
