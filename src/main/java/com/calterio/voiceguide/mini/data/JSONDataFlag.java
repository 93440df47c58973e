package com.calterio.voiceguide.mini.data;

/**
 * Marks the classes read from a package's JSON file.
 */
public abstract class JSONDataFlag {
}
