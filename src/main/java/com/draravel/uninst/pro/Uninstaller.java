/*
 * Empty BaseActivity subclass that gives this package its Uninstaller activity class.
 */
package com.draravel.uninst.pro;

import com.renvavik.hexise.uninst.BaseActivity;

public class Uninstaller extends BaseActivity {
}
