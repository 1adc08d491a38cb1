package com.lorvera.android.bean;

/**
 * LorveraSurveyBean.java
 * @description Stand-in for the SDK's missing survey bean, filled by LorveraSurveyBeanParse; it
 * has the same fields as LorveraBean.
 */
public class LorveraSurveyBean extends LorveraBean {
}
