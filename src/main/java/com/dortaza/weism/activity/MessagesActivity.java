/*
 * Declares an activity that adds nothing to BaseActivity.
 */
package com.dortaza.weism.activity;

public class MessagesActivity extends BaseActivity {
}
