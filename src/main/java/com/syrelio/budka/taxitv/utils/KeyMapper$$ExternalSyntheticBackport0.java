package com.syrelio.budka.taxitv.utils;

/**
 * Empty final class with no members; nothing shown refers to it.
 */
public final class KeyMapper$$ExternalSyntheticBackport0 {}
