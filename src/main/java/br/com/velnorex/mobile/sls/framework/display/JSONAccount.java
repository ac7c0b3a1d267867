package br.com.velnorex.mobile.sls.framework.display;

/**
 * Serializable payload of a JSONMessage; nothing here reads its fields yet.
 */
public class JSONAccount implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

}
