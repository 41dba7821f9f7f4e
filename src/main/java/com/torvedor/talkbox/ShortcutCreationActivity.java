/*
 * An activity extending TalkBoxActivity that declares no members of its own.
 */
package com.torvedor.talkbox;

public class ShortcutCreationActivity extends TalkBoxActivity {

}
