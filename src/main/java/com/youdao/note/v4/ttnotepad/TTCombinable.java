/*
 * An item that can absorb a following item into itself.
 */
package com.youdao.note.v4.ttnotepad;

interface TTCombinable {
    public boolean combine(Object obj);
}
