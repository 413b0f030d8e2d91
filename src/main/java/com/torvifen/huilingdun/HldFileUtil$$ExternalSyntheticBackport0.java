package com.torvifen.huilingdun;

/**
 * Declares no fields or methods and cannot be subclassed.
 */
public final class HldFileUtil$$ExternalSyntheticBackport0 {
}
