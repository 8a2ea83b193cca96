package org.lasque.tusdk.eva.structure;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 优先级队列，通过 add 添加的对象按权重从小到大排列（数字小的在前，大的在后）
 */
public class TuSdkEvaEntityQueue<T extends TuSdkEvaEntityCompari> implements Iterable<T>
{
    /**
     * 构造函数
     */
    public TuSdkEvaEntityQueue()
    {
        mQueue = new LinkedList<T>();
    }

    /** 队列 */
    private LinkedList<T> mQueue;

    /**
     * 添加一个对象
     *
     * @param item 对象
     */
    public void add(T item)
    {
        // 若没有对象则直接添加
        if (mQueue.size() == 0)
        {
            mQueue.add(item);
            return;
        }
        // 权重从小到大排序（数字小的在前，大的在后）
        final int size = mQueue.size();
        // Inserts before the first element whose weight is not smaller. Equal weights therefore go
        // ahead of existing ones: adding 3 to [1,3,3] lands at index 1.
        for (int i = 0; i < size; i++)
        {
            T temp = mQueue.get(i);
            // 如果想要从大到小排，改 < 号
            if (item.getWeight() > temp.getWeight())
            {
                // On the last element with a smaller weight, the item is appended. Adding 5 to
                // [1,3] gives [1,3,5].
                if (mQueue.size() == i + 1)
                {
                    // 直到最后一个也没找到要放置到位置就插到队尾
                    mQueue.addLast(item);
                }
                // The loop bound is the size before insertion, so the appended item is never
                // revisited.
                continue;
            }
            // 找到位置插入并跳出循环
            mQueue.add(i, item);
            break;
        }
    }

    /**
     * 添加一个集合对象（直接追加到队尾，不排序）
     *
     * @param items 对象
     */
    public void addAll(Collection<? extends T> items)
    {
        // Items go to the tail unsorted, so weight order holds only if the caller passes items
        // already ordered and no lighter than the current tail.
        mQueue.addAll(items);
    }

    /**
     * 获取队列中对象
     *
     * @return LinkedList<T>
     */
    public LinkedList<T> getQueue()
    {
        // This is the live list; changes made through it bypass the weight ordering.
        return mQueue;
    }

    /**
     * 获取队列中对象数量
     *
     * @return 数量
     */
    public int size()
    {
        return mQueue.size();
    }

    /**
     * 队列是否为空
     *
     * @return boolean
     */
    public boolean isNotEmpty()
    {
        return !mQueue.isEmpty();
    }

    /**
     * return an iterator over the items in this queue
     *
     * @return 迭代器
     */
    @Override
    public Iterator<T> iterator()
    {
        return mQueue.iterator();
    }
}
