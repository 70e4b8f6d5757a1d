package com.BeeFramework.activity;

/**
 * The base of the app's main screen, the one that stays under the others.
 */
public class MainActivity extends BaseActivity
{
}
