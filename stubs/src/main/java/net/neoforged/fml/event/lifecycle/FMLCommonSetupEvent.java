// Stand-in for FML's FMLCommonSetupEvent, posted on the mod bus once the mod is constructed.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

/**
 * Lacks the enqueueWork of NeoForge's setup event.
 */
public class FMLCommonSetupEvent extends Event {
}
