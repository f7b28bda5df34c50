/*
 * Serializable comment-history type with no fields, so it carries no data.
 */
package jp.melvoza.amebasp.core.home;

import java.io.Serializable;

/**
 * コメント履歴.
 */
public class CommentHistoryDto implements Serializable {

    private static final long serialVersionUID = 1L;
}
