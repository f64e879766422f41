package com.facebook.model;

import java.util.Map;

/**
 * Stand-in for the Facebook SDK 3 (sign-in service): the user members RegisterActivity reads
 * ("email" and "birthday" come from asMap()).
 */
public interface GraphUser {
    String getId();

    String getName();

    Map<String, Object> asMap();
}
