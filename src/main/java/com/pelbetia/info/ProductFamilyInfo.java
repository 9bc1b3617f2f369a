/*
 * Holds only the id of a family-doctor product.
 */
package com.pelbetia.info;

/**
 * 家庭医生产品
 */
public class ProductFamilyInfo {
	public String _id;
}
