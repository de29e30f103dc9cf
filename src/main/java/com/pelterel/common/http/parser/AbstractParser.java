package com.pelterel.common.http.parser;

import com.pelterel.domain.SmcPhoneType;

/**
 * Base parser for all parser factories.
 * 
 * @param <T> The result type.
 */
public abstract class AbstractParser<T extends SmcPhoneType> implements Parser<T> {
}
