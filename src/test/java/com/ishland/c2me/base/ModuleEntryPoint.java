package com.ishland.c2me.base;

/** Test data: a class under one of the names RFLCompat takes as C2ME being present. */
public class ModuleEntryPoint {
}
