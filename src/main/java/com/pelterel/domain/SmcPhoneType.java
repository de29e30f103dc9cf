/*
 * Makes each implementer Serializable and gives them four shared measurement-name constants.
 */
package com.pelterel.domain;

import java.io.Serializable;

public interface SmcPhoneType extends Serializable
{
	public static final String PM  = "Pedometer";
	public static final String BP  = "Blood Pressure";
	public static final String BG  = "Blood Glucose";
	public static final String ECG = "ECG";
}
