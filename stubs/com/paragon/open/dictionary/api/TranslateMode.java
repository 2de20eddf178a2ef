// Stand-in for the dictionary app API (com.paragon.open.dictionary.api.TranslateMode): how much
// of an article the dictionary app answers with.
package com.paragon.open.dictionary.api;

public enum TranslateMode { SHORT }
