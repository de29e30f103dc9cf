package com.pelterel.common.http.parser;

import com.pelterel.domain.SmcPhoneType;

/**
 * Parses a certain object from a given string.
 * 
 * @param <T> The result type.
 */
public interface Parser<T extends SmcPhoneType> {

}
