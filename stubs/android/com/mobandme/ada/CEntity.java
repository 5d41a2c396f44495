/*
 * Stand-in for the ADA Framework (Mob&Me, com.mobandme.ada), which no registry serves: a small
 * working replacement on android.database.sqlite with only the members the app calls.
 */
package com.mobandme.ada;

// an entity that is only bound to views and validated, never stored
public class CEntity extends Entity {
}
