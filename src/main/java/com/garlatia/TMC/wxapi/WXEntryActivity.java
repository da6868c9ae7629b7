/*
 * Empty subclass; all behaviour is inherited from EntryActivity in this package.
 */
package com.garlatia.TMC.wxapi;

public class WXEntryActivity extends EntryActivity {
}
