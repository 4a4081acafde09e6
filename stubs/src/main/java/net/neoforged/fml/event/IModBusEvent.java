// Stand-in for FML (net.neoforged.fml.event.IModBusEvent): marker of the events fired on the mod bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
