/*
 * A Serializable model class with no fields beyond its serialization version id.
 */
package com.zaltatia.youkangbaby.model;

import java.io.Serializable;

public class ChildrenVo implements Serializable {
	private static final long serialVersionUID = 5755932585480857373L;





}
