/*
 * Tests TaskViewModel's group and ordering rules against an in-memory Room database with no UI.
 * setUp builds the database with direct executors, wraps it in a repository built the way the app
 * builds it, and creates the view model through a ViewModelStore that the test owns. Each test
 * seeds groups and tasks through the repository, calls one view-model method, then reads the
 * results back synchronously. tearDown clears the store, closes the database and restores Main, in
 * that order. The last test checks the LiveData-to-Flow bridge that the view model's lists come
 * through.
 */
package com.jalnodor.anchor.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.room.Room
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalnodor.anchor.AppTestRule
import com.jalnodor.anchor.data.database.AppDatabase
import com.jalnodor.anchor.data.database.asFlow
import com.jalnodor.anchor.data.repository.TaskRepository
import com.jalnodor.anchor.domain.model.Task
import com.jalnodor.anchor.domain.model.TaskGroup
import com.jalnodor.anchor.repository
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The group and order rules the view model carries. The database runs its queries on the calling
 * thread and Main is unconfined, so each view-model call has finished when it returns.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
class TaskViewModelRulesTest {
    /**
     * Only the application context and permissions come from AppTestRule; the database is a
     * separate in-memory one, not the singleton.
     */
    @get:Rule
    val app = AppTestRule()

    private lateinit var db: AppDatabase
    private lateinit var repository: TaskRepository
    private lateinit var viewModel: TaskViewModel
    /**
     * The test owns the store, so clearing it in tearDown ends the view model and cancels its
     * viewModelScope.
     */
    private val store = ViewModelStore()

    @Before
    fun setUp() {
        // Set before the view model exists, so its viewModelScope, which runs on Main, picks up
        // the unconfined test dispatcher.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        // Runs each query and transaction on the thread that asked for it.
        val direct = Executor { it.run() }
        db = Room.inMemoryDatabaseBuilder(app.application, AppDatabase::class.java)
            .allowMainThreadQueries().setQueryExecutor(direct).setTransactionExecutor(direct).build()
        repository = repository(db)
        // TaskViewModel takes the repository as an argument, so it can't be built by the default
        // factory.
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = TaskViewModel(repository) as T
        }
        viewModel = ViewModelProvider(store, factory)[TaskViewModel::class.java]
    }

    @After
    fun tearDown() {
        // The view model is cleared first so none of its work is still using the database when it
        // closes.
        store.clear()
        db.close()
        Dispatchers.resetMain()
    }

    private fun groups() = runBlocking { repository.getAllTaskGroupsSync() }
    /**
     * Fails with a NullPointerException if the id is absent; tests only read ids they inserted.
     */
    private fun task(id: String) = runBlocking { repository.getTaskByIdSync(id)!! }
    private fun insert(vararg groups: TaskGroup) = runBlocking { groups.forEach { repository.insertGroup(it) } }
    /**
     * Overloads by the vararg element type, so insert works for both groups and tasks.
     */
    private fun insert(vararg tasks: Task) = runBlocking { tasks.forEach { repository.insertTask(it) } }

    @Test
    fun ensureDefaultGroupCreatesAndSelectsDefaultOnFirstStart() {
        viewModel.ensureDefaultGroup()

        val group = groups().single()
        assertEquals("Default" to true, group.name to group.isDefault)
        assertEquals(group.uuid, viewModel.selectedTaskGroupId)
    }

    @Test
    fun ensureDefaultGroupMarksFirstByOrderAndReplacesAStaleSelection() {
        // Inserted out of orderIndex order, so "a" with 0 has to be found by its index and not by
        // insertion order.
        insert(TaskGroup(uuid = "b", name = "B", orderIndex = 1), TaskGroup(uuid = "a", name = "A", orderIndex = 0))
        // "gone" names no group, so ensureDefaultGroup has to replace that selection.
        viewModel.setSelectedTaskGroup("gone")

        viewModel.ensureDefaultGroup()

        assertEquals(listOf("a"), groups().filter { it.isDefault }.map { it.uuid })
        assertEquals("a", viewModel.selectedTaskGroupId)
    }

    @Test
    fun newTaskGoesToTheEndOfItsOwnListAndIntoTheSelectedGroup() {
        insert(TaskGroup(uuid = "g", name = "G"))
        insert(
            Task(uuid = "t0", title = "t0", orderIndex = 0), Task(uuid = "t4", title = "t4", orderIndex = 4),
            Task(uuid = "r7", title = "r7", isRepeating = true, orderIndex = 7)
        )
        viewModel.setSelectedTaskGroup("g")

        // A blank groupId is replaced by the selected group "g". The order is one past the highest
        // non-recurring task, 4 + 1 = 5.
        viewModel.saveOrUpdateTask(Task(uuid = "new", title = "new", groupId = ""), emptyList())
        // A recurring task is ordered among recurring tasks only, 7 + 1 = 8, and keeps no group.
        viewModel.saveOrUpdateTask(Task(uuid = "newR", title = "newR", isRepeating = true), emptyList())

        assertEquals(5 to "g", task("new").let { it.orderIndex to it.groupId })
        assertEquals(8 to null, task("newR").let { it.orderIndex to it.groupId })
    }

    @Test
    fun savedTaskOrderFollowsTheGivenListAndSkipsTheOtherList() {
        insert(
            Task(uuid = "a", title = "a", orderIndex = 0), Task(uuid = "b", title = "b", orderIndex = 1),
            Task(uuid = "c", title = "c", orderIndex = 2), Task(uuid = "r", title = "r", isRepeating = true, orderIndex = 9)
        )

        // Positions count only the non-recurring ids: c gets 0, a gets 1, b gets 2. The recurring
        // "r" is skipped and keeps 9.
        viewModel.saveNonRecurringTaskOrder(listOf("c", "r", "a", "b"))

        assertEquals(listOf(1, 2, 0, 9), listOf("a", "b", "c", "r").map { task(it).orderIndex })
    }

    @Test
    fun saveGroupOrderStoresTheNewOrder() {
        insert(
            TaskGroup(uuid = "a", name = "A", orderIndex = 0), TaskGroup(uuid = "b", name = "B", orderIndex = 1),
            TaskGroup(uuid = "c", name = "C", orderIndex = 2)
        )

        // groups() returns the groups sorted by the new order, so comparing uuids checks what was
        // saved.
        viewModel.saveGroupOrder(listOf("c", "a", "b"))

        assertEquals(listOf("c", "a", "b"), groups().map { it.uuid })
    }

    @Test
    fun deleteGroupMovesTasksToOldestOtherActiveGroupAndSelectsIt() {
        // The candidates are ordered by createdDate. Archived (20) is skipped, and Older (30)
        // comes before Newer (40), so Older receives the task and the selection.
        val doomed = TaskGroup(uuid = "doomed", name = "Doomed", createdDate = 10)
        insert(
            doomed, TaskGroup(uuid = "archived", name = "Archived", isArchived = true, createdDate = 20),
            TaskGroup(uuid = "newer", name = "Newer", createdDate = 40), TaskGroup(uuid = "older", name = "Older", createdDate = 30)
        )
        insert(Task(uuid = "t", title = "t", groupId = "doomed"))
        viewModel.setSelectedTaskGroup("doomed")

        viewModel.deleteGroup(doomed)

        assertTrue(groups().none { it.uuid == "doomed" })
        assertEquals("older", task("t").groupId)
        assertEquals("older", viewModel.selectedTaskGroupId)
    }

    @Test
    fun lastActiveGroupIsNeverDeleted() {
        val last = TaskGroup(uuid = "last", name = "Last")
        // An archived group does not count as active, so "last" is the only active group and
        // deleteGroup leaves everything as it was.
        insert(last, TaskGroup(uuid = "archived", name = "Archived", isArchived = true))
        insert(Task(uuid = "t", title = "t", groupId = "last"))

        viewModel.deleteGroup(last)

        assertEquals(setOf("last", "archived"), groups().map { it.uuid }.toSet())
        assertEquals("last", task("t").groupId)
    }

    /** The lists reach the view model through LiveData.asFlow: a value the LiveData already holds comes once. */
    @Test
    fun liveDataFlowSendsAHeldValueOnce() {
        val live = MutableLiveData("Home")
        // onEach sets Work while Home is being handled, and take(2) ends collection after two
        // values. If the held Home were delivered again, the list would hold Home twice instead of
        // Home then Work.
        val seen = runBlocking { live.asFlow().onEach { if (it == "Home") live.value = "Work" }.take(2).toList() }
        assertEquals(listOf("Home", "Work"), seen)
    }
}
