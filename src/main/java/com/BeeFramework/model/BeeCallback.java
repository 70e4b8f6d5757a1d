/*
 * An AjaxCallback subclass that adds no members of its own.
 */
package com.BeeFramework.model;

import com.androidquery.callback.AjaxCallback;

public class BeeCallback<T> extends AjaxCallback<T>
{
}
