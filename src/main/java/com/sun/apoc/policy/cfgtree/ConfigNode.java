/*
 * Defines one node of a configuration tree, which reports its type, name, path, parent and
 * originating policy set, its read-only, finalized, dynamic and mandatory state, and the policy
 * sets behind those flags, and which lets callers reach children by name or type, change
 * protection, clear, delete, and print itself.
 */
package com.sun.apoc.policy.cfgtree;

import com.sun.apoc.policy.common.PolicySetId;
import com.sun.apoc.policy.common.RegistryException;

import java.io.PrintStream;
import java.util.Iterator;

public interface ConfigNode {

  /**
   * Horizontal tab character.
   */
  char TAB = 0x09;
  String PATH_SEPARATOR = "/";

  NodeType getNodeType();

  String getName();

  String getPath();

  ConfigNode getParent();

  PolicySetId getOrigin();

  String getPackage();

  boolean isReadOnly();

  boolean isFinalized();

  void protect(boolean lock) throws RegistryException;

  PolicySetId getOriginOfFinalized();

  String getNameOfNodeWhereFinalizedSet ();

  boolean isDynamic();

  boolean isMandatory();

  void setMandatory(boolean b) throws RegistryException;

  PolicySetId getOriginOfMandatory();

  boolean hasChildren();

  Iterator getChildren();

  Iterator getChildren(NodeType nodeType);

  ConfigNode getChild(String name);

  void clear() throws RegistryException;

  void delete() throws RegistryException;

  void printToStream(String location, PrintStream out, int level);
}
