package com.solsavio.emergencykitfrgoog.model;

/**
 * A clipboard entry that holds a list (emkf_copmov type 1).
 */
public class PasteableList extends Pasteable {
}
