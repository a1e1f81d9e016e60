/*
 * Keeps two lazily opened SQLBrite databases behind one synchronized lazy instance. readDb opens
 * the app-wide database named by DatabaseConfig.dbName, and writeDb opens the per-user file from
 * DatabaseConfig.dbFileName. Each getter opens its database on first use and then reuses the
 * handle. After closeDatabases() drops both handles, the next access opens them again.
 */
package app.db

import android.arch.persistence.db.SupportSQLiteOpenHelper
import android.arch.persistence.db.framework.FrameworkSQLiteOpenHelperFactory
import android.text.TextUtils
import app.core.AppState
import app.core.AppConfig
import app.db.schema.GiftAccountThemeSchema
import app.db.schema.UserContactSchema
import com.squareup.sqlbrite3.BriteDatabase
import com.squareup.sqlbrite3.SqlBrite
import io.reactivex.schedulers.Schedulers

class BriteDBHelperHolder private constructor() {

    private var readDbInstance:BriteDatabase? = null
    private var writeDbInstance:BriteDatabase? = null

    companion object DatabaseManagerHolder {
        val holder:BriteDBHelperHolder by lazy(LazyThreadSafetyMode.SYNCHRONIZED){
            BriteDBHelperHolder()
        }
    }


    /**
     * Synchronized so that two threads cannot both see null and open the database twice.
     */
    val readDb: BriteDatabase? @Synchronized get() {
        if (readDbInstance == null) {
            readDbInstance = openDatabase(DatabaseConfig.dbName, GiftAccountThemeSchema(DatabaseConfig.version))
        }
        return readDbInstance
    }

    val writeDb: BriteDatabase? @Synchronized get() {
        if (writeDbInstance == null) {
            // While no user id is set, dbFileName is null and openDatabase returns null. This
            // field then stays null, and every later call tries again.
            writeDbInstance = openDatabase(DatabaseConfig.dbFileName, UserContactSchema(DatabaseConfig.version))
        }
        return writeDbInstance
    }

    fun openDatabase(databaseName: String?, dbSchema: SupportSQLiteOpenHelper.Callback): BriteDatabase? {
        if (TextUtils.isEmpty(databaseName)) return null
        val sqldb: BriteDatabase
        val sqlBrite = SqlBrite.Builder().build()
        val helperBuilder = SupportSQLiteOpenHelper.Configuration.builder(AppState.application)
        helperBuilder.name(databaseName)
        helperBuilder.callback(dbSchema)
        val callback = helperBuilder.build()
        val helper = FrameworkSQLiteOpenHelperFactory().create(callback)
        // Query notifications from the wrapped database are delivered on the RxJava io scheduler.
        sqldb = sqlBrite.wrapDatabaseHelper(helper, Schedulers.io())
        sqldb.setLoggingEnabled(AppConfig.analyticsEnabled)
        return sqldb
    }

    fun closeDatabases() {
        try {
            if (readDbInstance != null) readDbInstance!!.close()
            if (writeDbInstance != null) writeDbInstance!!.close()
        } finally {
            readDbInstance = null
            writeDbInstance = null
        }
    }
}
