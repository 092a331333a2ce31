/*
 * Builds a Lucene query for indexed directories under a path prefix that a given group can read,
 * write, or both, through either the group bits or the others bits. The top level requires all
 * three clauses. The access-rights clause is an OR of the group branch and the others branch.
 */
package com.wellerix.headlamp;

import com.google.common.base.Preconditions;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Builds and translates an access query structure that works on the Headlamp
 * data into a Lucene query. Headlamp indexes the directories of the namespace
 * along with their permissions.
 */
public class AccessSearchQuery {
  private final String groupName;
  /**
   * An empty prefix becomes "/", so the lineage term then matches from the root.
   */
  private final String pathPrefix;
  /**
   * Not null-checked here. A null permission fails later, in the switch inside getPermissionQuery,
   * with a NullPointerException.
   */
  private final AccessPermission permission;

  public AccessSearchQuery(String groupName, String pathPrefix,
      AccessPermission permission) {
    Preconditions.checkNotNull(groupName);
    Preconditions.checkNotNull(pathPrefix);
    this.groupName = groupName;
    this.pathPrefix = pathPrefix.isEmpty() ? "/" : pathPrefix;
    this.permission = permission;
  }

  public Query toLuceneQuery() {
    BooleanQuery accessQuery = new BooleanQuery();
    accessQuery.add(getDirectoryQuery(), BooleanClause.Occur.MUST);
    accessQuery.add(getAccessRightsQuery(), BooleanClause.Occur.MUST);
    accessQuery.add(getIsDirectoryQuery(), BooleanClause.Occur.MUST);
    return accessQuery;
  }

  private Query getDirectoryQuery() {
    // This is an exact term match on LINEAGE, not a prefix query. The prefix must equal an indexed
    // lineage value exactly; the only normalization is turning an empty prefix into "/".
    return new TermQuery(new Term("LINEAGE",
        pathPrefix));
  }

  /**
   * We should only allow search results for that are directories, in case user
   * can write to a directory but extract file paths via its lineage.
   */
  private Query getIsDirectoryQuery() {
    return new TermQuery(new Term("IS_DIR", "true"));
  }

  private Query getAccessRightsQuery() {
    // Both clauses are SHOULD and there is no MUST, so at least one must match. Example: for a
    // READ query for group "eng", a directory owned by "eng" without group read but with others
    // read still matches through the others branch.
    BooleanQuery accessRightsQuery = new BooleanQuery();
    accessRightsQuery.add(getGroupQuery(), BooleanClause.Occur.SHOULD);
    accessRightsQuery.add(getOthersQuery(), BooleanClause.Occur.SHOULD);
    return accessRightsQuery;
  }

  private Query getGroupQuery() {
    BooleanQuery groupQuery = new BooleanQuery();

    // The group name and the permission bit must both hold. A directory readable by its group but
    // owned by a different group cannot match through this branch.
    TermQuery groupNameQuery = new TermQuery(new Term(
        "GROUP", groupName));
    groupQuery.add(groupNameQuery, BooleanClause.Occur.MUST);

    Query permissionQuery = getPermissionQuery(
        "GROUP_READABLE",
        "GROUP_WRITEABLE", permission);
    groupQuery.add(permissionQuery, BooleanClause.Occur.MUST);
    return groupQuery;
  }

  private Query getOthersQuery() {
    return getPermissionQuery("OTHERS_READABLE",
        "OTHERS_WRITEABLE", permission);
  }

  private Query getPermissionQuery(String readableField,
      String writeableField, AccessPermission permission) {
    BooleanQuery permissionQuery = new BooleanQuery();
    // Example: READ_WRITE on the group fields yields GROUP_READABLE:true AND GROUP_WRITEABLE:true,
    // while READ yields only GROUP_READABLE:true.
    switch (permission) {
    case READ:
      TermQuery readQuery = new TermQuery(new Term(readableField, "true"));
      permissionQuery.add(readQuery, BooleanClause.Occur.MUST);
      break;

    case WRITE:
      TermQuery writeQuery = new TermQuery(new Term(writeableField, "true"));
      permissionQuery.add(writeQuery, BooleanClause.Occur.MUST);
      break;

    // READ_WRITE requires both rights.
    case READ_WRITE:
      readQuery = new TermQuery(new Term(readableField, "true"));
      writeQuery = new TermQuery(new Term(writeableField, "true"));
      permissionQuery.add(readQuery, BooleanClause.Occur.MUST);
      permissionQuery.add(writeQuery, BooleanClause.Occur.MUST);
      break;

    default:
      String msg = "Unknown permission type: " + permission.getValue();
      throw new IllegalArgumentException(msg);
    }

    return permissionQuery;
  }
}
