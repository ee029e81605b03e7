package com.talbero.yard.business.stow2.hazmat;

/** Stand-in for the host platform's hazardous-goods yard stow rule: only what this module calls (its class, for logging). */
public class YardHazmatRule {

}
