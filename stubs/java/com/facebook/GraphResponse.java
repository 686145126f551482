package com.facebook;

/**
 * Stand-in for the Facebook SDK's Graph response; the app reads only the JSON object handed with it.
 */
public class GraphResponse {
}
