package com.lorvera.android.bean;

/**
 * LorveraSurveyBean.java
 * @description The SDK's survey bean, filled by LorveraSurveyBeanParse; it
 * has the same fields as LorveraBean.
 */
public class LorveraSurveyBean extends LorveraBean {
}
