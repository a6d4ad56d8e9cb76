package com.solsavio.emergencykitfrgoog.model;

/**
 * A clipboard entry that holds an item (emkf_copmov type 3).
 */
public class PasteableItem extends Pasteable {
}
