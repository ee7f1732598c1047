// Stand-in for the NeoForge loader: the loaded mod a constructor is handed.
package net.neoforged.fml;

public class ModContainer {
}
