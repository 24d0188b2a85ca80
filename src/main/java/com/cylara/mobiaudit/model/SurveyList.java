/*
 * Gives positional access to surveys; InboxModel implements it over its own list.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.Survey;

/**
 * A list of surveys for an adapter.
 */
public interface SurveyList {
    int getCount();

    Survey getSurvey(int position);
}
