package co.callavan.zchat.core;

/** A part of a plug-in that a Setup starts, and that stops on the next reload or on disable. */
public interface Module {

    void enable();

    void disable();
}
