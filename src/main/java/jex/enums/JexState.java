package jex.enums;

/**
 * Life cycle of a framework resource.
 */
public enum JexState {
	  NEW
	, INIT
	, RUNNABLE
	, WAITING
	, CHECK
	, TERMINATED
}
