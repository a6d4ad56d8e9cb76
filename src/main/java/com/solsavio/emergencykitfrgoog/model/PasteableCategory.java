package com.solsavio.emergencykitfrgoog.model;

/**
 * A clipboard entry that holds a category (emkf_copmov type 2).
 */
public class PasteableCategory extends Pasteable {
}
