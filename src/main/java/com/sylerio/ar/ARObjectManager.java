package com.sylerio.ar;

/**
 * The object repository as the AR views reach it.
 */
public class ARObjectManager extends ObjectRepository {
}
