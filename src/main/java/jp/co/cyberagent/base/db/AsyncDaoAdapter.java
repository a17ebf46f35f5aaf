/*
 * Exposes three AbstractDao calls as Async values: each passes Async.when an EitherCallable that
 * runs the DAO method and returns right with its result or left with an ApiException coded 500.
 * Failures are read only from the DAO's return values, because the DAO logs and swallows its own
 * exceptions.
 */
package jp.co.cyberagent.base.db;

import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.base.api.ApiException;
import jp.co.cyberagent.base.async.Async;
import jp.co.cyberagent.base.async.Either;
import jp.co.cyberagent.base.async.internal.EitherCallable;

public class AsyncDaoAdapter<TEntity extends AbstractEntity> {

    private final AbstractDao<TEntity> mDao;

    public AsyncDaoAdapter(AbstractDao<TEntity> dao) {
        mDao = dao;
    }

    public Async<Long, ApiException> insert(final TEntity entity) {
        return Async.when(new EitherCallable<Long, ApiException>() {
            @Override
            public Either<Long, ApiException> call() {
                long newId = mDao.insert(entity);
                // AbstractDao.insert returns -1 both when SQLite rejects the row and when it
                // caught an exception, and both become the left value.
                if (newId != -1) {
                    return Either.right(newId);
                } else {
                    return Either.left(new ApiException(500,
                            "db.insertion.failed", "localhost"));
                }
            }
        });
    }

    public Async<List<TEntity>, ApiException> selectAll(final int limit) {
        return Async.when(new EitherCallable<List<TEntity>, ApiException>() {
            @Override
            public Either<List<TEntity>, ApiException> call() {
                // Always right: a failed query already came back as an empty list, which is
                // wrapped read-only here.
                return Either.right(Collections.unmodifiableList(mDao.selectAll(limit)));
            }
        });
    }

    public Async<Boolean, ApiException> delete(final long primaryKey) {
        return Async.when(new EitherCallable<Boolean, ApiException>() {
            @Override
            public Either<Boolean, ApiException> call() {
                // The DAO returns false only after catching an exception, so deleting an id with
                // no row still gives right(true).
                if (mDao.delete(primaryKey)) {
                    return Either.right(true);
                } else {
                    return Either.left(new ApiException(500,
                            "db.deletion.failed", "localhost"));
                }
            }
        });
    }
}
