// Stand-in for NeoForge's Event: the base type of everything posted on an IEventBus.
package net.neoforged.bus.api;

public abstract class Event {
}
