/*
 * Response bean with no fields beyond those inherited from ResponseBean.
 */
package com.raltelio.mirrors.bean;

public class UploadLogBean extends ResponseBean{

}
