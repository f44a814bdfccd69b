package com.fenvetra.eclipse.paclet.develop.models;

/**
 * The model that the paclet environment keeps for one kind of extension, such as the
 * documentation of the paclet.
 */
public interface PacletExtensionModel {

}
