/*
 * Lets a subclass fill a result list of path nodes from source path nodes.
 */
package com.alvavia.purifylcd.views.vector;

import java.util.ArrayList;

public abstract class AbstractFillMode {
  public abstract void fillInjectedNodes(
      ArrayList<PathParser.PathDataNode> result,
      ArrayList<PathParser.PathDataNode> sourceNodes);
}
