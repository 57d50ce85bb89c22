// Stand-in for Minecraft's PoiManager; this host keeps no points of interest.
package net.minecraft.world.entity.ai.village.poi;

public class PoiManager {
}
