// Stand-in for the dictionary app API (com.paragon.open.dictionary.api.TranslateFormat): the
// text format of the dictionary app's answer.
package com.paragon.open.dictionary.api;

public enum TranslateFormat { PLAIN }
