/*
 * Serializes any object to a JSON string through one shared Jackson mapper, passing Jackson's
 * processing errors on to the caller.
 */
package com.norsarex.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON工具
 */
public class JsonUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String serialize(Object obj) throws JsonProcessingException {
		return MAPPER.writeValueAsString(obj);
	}
}
