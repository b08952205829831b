/*
 * Extends WBRes with the animation part class an entry uses, via setaClass and getaClass.
 */
package com.sylavo.filmmaker.imovie.maker.resources;

import mobi.alriro.lib.resource.WBRes;

public class TouchAnimRes extends WBRes {

	private Class partClass;
	
	public void setaClass(Class clazz){
		partClass = clazz;
	}
	
	public Class getaClass(){
		return partClass;
	}
}
