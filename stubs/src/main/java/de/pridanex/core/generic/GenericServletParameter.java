package de.pridanex.core.generic;

import de.pridanex.api.client.LoginSession;

import lombok.Value;

import org.json.JSONObject;

/** Stand-in for the parameters of a generic servlet call. */
@Value
public class GenericServletParameter {
    JSONObject requestParameter;
    LoginSession loginSession;
}
