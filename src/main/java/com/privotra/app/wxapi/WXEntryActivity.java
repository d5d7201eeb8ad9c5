/*
 * Activity that inherits all behaviour from EntryActivity, declaring no members.
 */
package com.privotra.app.wxapi;

public class WXEntryActivity extends EntryActivity {
}
